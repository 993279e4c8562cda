/*
 * Maps epoch milliseconds to local dates and back in the device time zone; endMs is the next day's
 * start, so day ranges are half-open.
 */
package com.rentetor.tracker.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object Days {
    fun of(t: Long): LocalDate = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
    fun startMs(d: LocalDate): Long = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    fun endMs(d: LocalDate): Long = startMs(d.plusDays(1))
}
