/*
 * Holds one forecast day's values and its list of per-point readings.
 */
package com.rentetor.tracker.ui

import java.time.LocalDate

internal class WxDay(val date: LocalDate, val kind: String, val refDate: String?,
    val code: Int?, val pop: Int?, val sun: Double?, val freeze: Int?, val pts: List<WxPoint>)
