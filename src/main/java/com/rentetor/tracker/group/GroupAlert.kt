package com.rentetor.tracker.group

/** 组队告警:lat/lon 为告警点坐标,at 默认为创建时刻。 */
data class GroupAlert(
    val kind: String,
    val memberId: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val text: String,
    val at: Long = System.currentTimeMillis(),
)
