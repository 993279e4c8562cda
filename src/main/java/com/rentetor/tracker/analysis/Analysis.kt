package com.rentetor.tracker.analysis

/** Immutable result of analyzing one recorded day. */
class Analysis(
    val fixes: List<Fix>,
    val smoothAlt: DoubleArray,
    val speed: DoubleArray,
    val segments: List<Segment>,
    val stats: DayStats,
) {
    /** Segment type at index i, or IDLE when no segment covers it. */
    fun typeAt(i: Int): SegType =
        segments.firstOrNull { i in it.start..it.end }?.type ?: SegType.IDLE
}
