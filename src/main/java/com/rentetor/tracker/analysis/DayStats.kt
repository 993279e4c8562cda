package com.rentetor.tracker.analysis

/** Stats computed from a recorded day. */
data class DayStats(
    val runCount: Int = 0,
    val liftCount: Int = 0,
    val runVertical: Double = 0.0,
    val liftVertical: Double = 0.0,
    val runDistance: Double = 0.0,
    val totalDistance:Double = 0.0,
    val maxSpeed: Double = 0.0,
    val avgRunSpeed: Double = 0.0,
    val runTimeMs: Long = 0,
    val liftTimeMs: Long = 0,
    val totalTimeMs: Long = 0,
    val maxAlt: Double = 0.0,
    val minAlt: Double = 0.0,
    val longestRun: Double = 0.0,
)
