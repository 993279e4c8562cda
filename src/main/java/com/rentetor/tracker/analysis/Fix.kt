package com.rentetor.tracker.analysis

/** One position fix. [speed] < 0 means unknown. */
data class Fix(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val speed: Float = -1f,
    val acc: Float = 0f,
)
