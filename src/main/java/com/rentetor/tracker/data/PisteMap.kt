package com.rentetor.tracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 雪道图叠加：用户提供的雪道图图像，
 * 以及把它钉到地理坐标的控制点 = 图像上的像素 ↔ 地球上的点(lat,lon)。
 *
 * 图像文件存 [imagePath]。
 */
@Entity(tableName = "piste_maps")
data class PisteMap(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val resortId: Long,
    val title: String,
    val imagePath: String,          // 图像文件路径
    val width: Int,                 // 图像像素宽
    val height: Int,                // 图像像素高
    val controlPoints: String = "[]",  // 控制点 JSON 数组
    val method: String = "AUTO",    // 对齐方式
    val createdAt: Long,
)
