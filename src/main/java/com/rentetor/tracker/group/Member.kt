package com.rentetor.tracker.group

// 成员状态
data class Member(
    val id: String, val name: String, val color: Int,
    val lat: Double? = null, val lon: Double? = null, val alt: Double? = null, val speed: Double? = null,
    val activity: String? = null, val battery: Int? = null, val updatedAt: Long = 0,
    val avatar: String? = null,                // 头像
)
