package com.rentetor.tracker.tracking

/** One day's weather forecast summary. */
data class WeatherBrief(
    val day: String,
    val code: Int?,
    val twoPoints: Boolean,
    val topMin: Double?,
    val topMax: Double?,
    val baseMin: Double?,
    val baseMax: Double?,
    val snow: Double?,
    val wind: Int?,
    val gust: Int?,
)
