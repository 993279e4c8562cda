/*
 * Value record of a user's sum beside prevDate, prevSum and diff; every sum may be null.
 */
package com.rentetor.tracker.account

data class DraftStudent(
    val userId: String, val sum: CourseSum?,
    val prevDate: String, val prevSum: CourseSum?, val diff: CourseSum?,
    val verified: Boolean,
)
