/*
 * Immutable value holding a day key plus past totals, bests and a resort set.
 */
package com.rentetor.tracker.tracking

/**
 * Every field has a default, so it can be built with no arguments.
 */
data class HonorBase(
    val day: String = "",
    val pastDays: Int = 0,
    val pastVert: Double = 0.0,
    val pastKm: Double = 0.0,
    val pastBestDayVert: Double = 0.0,
    val pastVmaxKmh: Double = 0.0,
    val pastResorts: Set<String> = emptySet(),
)
