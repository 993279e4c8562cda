package com.rentetor.tracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 雪场。记录一个 ID(名称) + 经纬度 + 命中半径。
 * [osmFile]：地形 JSON 文件路径（可为空）；[osmUpdatedAt]：最后一次
 * 更新的 epoch millis。
 */
@Entity(tableName = "resorts")
data class Resort(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val countryCode: String,  // 国家代码，例如 "FR"
    val lat: Double,
    val lon: Double,
    val radiusKm: Double = 3.0,  // 命中半径
    val osmFile: String? = null,     // 地形 JSON 文件路径
    val osmUpdatedAt: Long? = null,  // epoch millis，最后更新时间
    val osmLineCount: Int = 0,       // 地形快照里的线段数
)
