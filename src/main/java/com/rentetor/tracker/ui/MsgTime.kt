package com.rentetor.tracker.ui

import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.Lang
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A chat time header: the clock today, the date and clock before. */
fun msgTime(ts: Long): String {
    val t = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())
    return if (t.toLocalDate() == LocalDate.now()) t.format(DateTimeFormatter.ofPattern("HH:mm"))
    else t.format(DateTimeFormatter.ofPattern(L("M月d日 HH:mm", "MMM d, HH:mm"), Lang.locale))
}
