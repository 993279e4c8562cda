package com.rentetor.tracker.analysis

/** One contiguous stretch of a track, between point indices [start] and [end]. */
data class Segment(
    val type: SegType,
    val start: Int,
    val end: Int,
    val startTime: Long,
    val endTime: Long,
    val distance: Double,
    val vertical: Double,
    val maxSpeed: Double,
    val avgSpeed: Double,
    val startAlt: Double,
    val endAlt: Double,
) {
    /**
     * Time between the first and last point; negative if endTime is earlier than startTime.
     */
    val durationMs get() = endTime - startTime
}
