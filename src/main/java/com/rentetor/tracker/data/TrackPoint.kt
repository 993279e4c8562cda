package com.rentetor.tracker.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.rentetor.tracker.analysis.Fix

/** One recorded fix of a session. */
@Entity(tableName = "track_points", indices = [Index("sessionId")])
data class TrackPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    @ColumnInfo(name = "timestamp") val time: Long,
    val lat: Double,
    val lon: Double,
    val altitude: Double,
    val altitudeGps: Double? = null,
    val altitudeBaro: Double? = null,
    val speed: Float = -1f,
    val accuracy: Float = 0f,
) {
    fun toFix() = Fix(time, lat, lon, altitude, speed, accuracy)
}
