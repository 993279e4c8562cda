package com.rentetor.tracker.account

/** 课程成员。 */
data class CourseMember(
    val userId: String,
    val role: String,
    val color: Int,
    val nickname: String,
    val avatar: String?,
    val hasData: Boolean,
)
