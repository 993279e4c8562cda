package com.rentetor.tracker.data

/**
 * 雪场统计：雪道数、缆车数、雪道总长/最长（km）及各难度雪道数。
 */
data class ResortStats(
    val pistes: Int = 0, val lifts: Int = 0,
    val totalKm: Double = 0.0, val longestKm: Double = 0.0,
    val beginner: Int = 0, val intermediate: Int = 0, val advanced: Int = 0
) { val hasAny get() = pistes > 0 || lifts > 0 || totalKm > 0 || longestKm > 0 }
