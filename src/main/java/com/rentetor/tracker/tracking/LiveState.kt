package com.rentetor.tracker.tracking

import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.analysis.SegType

/** Live-tracking snapshot. */
data class LiveState(
    val recording: Boolean = false,
    val sessionId: Long = 0,
    val startTime: Long = 0L,
    val hasFix: Boolean = false,
    val speed: Double = 0.0,
    val altitude: Double = 0.0,
    val accuracy: Float = 0f,
    val pointCount: Int = 0,
    val barometer: Boolean = false,
    val activity: SegType = SegType.IDLE,
    val stats: DayStats = DayStats(),
    val lastFixTime: Long = 0L,
    val lat: Double = Double.NaN,
    val lon: Double = Double.NaN
)
