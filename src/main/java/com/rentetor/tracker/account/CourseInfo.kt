/*
 * Holds one course summary, with a derived live flag and an effective end time.
 */
package com.rentetor.tracker.account

/** 一条课程简报。 */
data class CourseInfo(
    val id: String, val coach: String, val bookingId: String,
    val date: String, val tz: String, val resortId: String, val resortName: String, val groupId: String,
    val start: Long, val end: Long, val night: Boolean, val autoEnd: Long,
    val students: List<String>, val status: String
) {
    /**
     * Exact, case-sensitive match, so "Live" gives false.
     */
    val live get() = status == "live"
    /**
     * An end of zero or less falls back to autoEnd; for example, end 0 with autoEnd 900 gives 900.
     */
    val endOrAuto get() = if (end > 0L) end else autoEnd
}
