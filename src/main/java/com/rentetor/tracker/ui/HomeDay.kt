/*
 * Holds one day's summary for the home screen: place, run count and totals.
 */
package com.rentetor.tracker.ui

data class HomeDay(
    val epochDay: Long, val date: String, val weekday: String, val resort: String,
    val lat: Double?, val lon: Double?,
    val runs: Int, val vertical: Double, val distance: Double, val maxSpeed: Double,
)
