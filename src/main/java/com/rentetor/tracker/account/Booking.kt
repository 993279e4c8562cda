package com.rentetor.tracker.account

import java.util.TimeZone

/** 教练约课或排课。 */
data class Booking(
    val id: String = "",
    val date: String = "",
    val slot: String = "full",
    val tz: String = TimeZone.getDefault().id,
    val students: List<BookingStudent> = emptyList(),
    val type: String = "",
    val resortId: String = "",
    val resortName: String = "",
    val price: Double = 0.0,
    val currency: String = "CNY",
    val deposit: Boolean = false,
    val note: String = "",
    val status: String = "pending",
    val courseId: String = ""  // 关联的团训课
)
