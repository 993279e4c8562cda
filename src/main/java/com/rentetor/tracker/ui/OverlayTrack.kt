/*
 * Samples the diary's fixes into projected points for the overlay, keeping only fixes inside
 * non-IDLE segments. It also records the points' time span and the speed range used for colouring.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.analysis.SegType
import kotlin.math.min

class OverlayTrack(d: DiaryData) {
    class P(val x: Float, val y: Float, val run: Boolean, val v: Double, val t: Long)

    val pts: List<P>
    val t0: Long
    val t1: Long
    val lo: Double
    val hi: Double

    init {
        // Per-fix segment type; fixes outside any segment stay IDLE.
        val n = d.analysis.fixes.size
        val segAt = Array(n) { SegType.IDLE }
        for (s in d.analysis.segments) {
            // The segment end is clamped to the last fix. Where segments overlap, the later
            // segment's type wins.
            for (i in s.start..min(s.end, d.analysis.fixes.lastIndex)) segAt[i] = s.type
        }
        // Thins the fixes to roughly 1800 samples: 5400 fixes give step 3, and fewer than 1800
        // give step 1.
        val step = maxOf(1, d.analysis.fixes.size / 1800)
        pts = (0 until d.analysis.fixes.size step step)
            .filter { segAt[it] != SegType.IDLE }
            .map {
                val f = d.analysis.fixes[it]
                val p = d.frame.pt(f.lat, f.lon)
                P(p.x, p.y, segAt[it] == SegType.RUN, d.analysis.speed.getOrElse(it) { 0.0 }, f.t)
            }
        // With no kept points, both t0 and t1 fall back to 0.
        t0 = pts.firstOrNull()?.t ?: 0
        t1 = pts.lastOrNull()?.t ?: 0
        // Speed range for the colour scale.
        val (lo0, hi0) = SpeedPalette.range(d.analysis)
        lo = lo0; hi = hi0
    }
}
