/*
 * Holds a planned ski route as ordered steps with its totals and a text summary.
 */
package com.rentetor.tracker.ui

data class RbPlan(val steps: List<RbStep>, val totalKm: Double, val totalDrop: Int, val snowMinutes: Int, val narrative: String)
