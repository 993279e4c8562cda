package com.rentetor.tracker.account

/** 教练端「发放结果」回执。 */
data class CourseSent(
    val auto: Boolean,
    val comments: Map<String, CourseComment>,
    val skillLabels: Map<String, String>,
    val photos: List<Pair<String, String>>,
    val mapUrl: String?,
    val mailTotal: Int, val mailOk: Int, val mailFailed: Int,
)
