/*
 * Immutable data for one course entry, with an optional summary.
 */
package com.rentetor.tracker.account

/**
 * When callers omit start, it defaults to 0L.
 */
data class CourseRecord(
    val id: String,
    val date: String,
    val resortName: String,
    val role: String,
    val coachName: String,
    val coachAvatar: String?,
    val students: Int,
    val sum: CourseSum?,
    val status: String,
    val start: Long = 0L,
)
