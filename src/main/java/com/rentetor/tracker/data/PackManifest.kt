package com.rentetor.tracker.data

/** 离线包的 manifest：范围、尺寸、文件列表，以及名字和版权信息。 */
data class PackManifest(
    val slug: String,
    val version: Long,
    val size: Long,
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
    val width: Int,
    val height: Int,
    val files: List<PackFile>,
    val zh: String = "",
    val en: String = "",
    val attribution: String = "",
    val attributionEn: String = "",
)
