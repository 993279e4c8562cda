package com.rentetor.tracker.account

/** A user's track on a course: coordinates plus summary stats. */
class CourseTrack(
    val userId: String,
    val role: String,
    val color: Int,
    val nickname: String,
    val avatar: String?,
    val sum: CourseSum?,
    val lats: DoubleArray,
    val lons: DoubleArray,
    val verified: Boolean?,
)
