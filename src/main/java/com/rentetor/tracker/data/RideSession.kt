package com.rentetor.tracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一次滑行会话 */
@Entity(tableName = "sessions")
data class RideSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startTime: Long,
    val endTime: Long? = null,      // 结束前为 null
    val resortId: Long? = null,
    val runCount: Int = 0,
    val runVertical: Double = 0.0,
    val runDistance: Double = 0.0,
    val maxSpeed: Double = 0.0
)
