package com.rentetor.tracker.account

/** 课程汇总。 */
data class CourseSum(
    val runs: Double = 0.0,
    val lifts: Double = 0.0,
    val distanceM: Double = 0.0,
    val verticalM: Double = 0.0,
    val maxKmh: Double = 0.0,
    val durationS: Double = 0.0,
)
