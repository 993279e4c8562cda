/*
 * Builds an altitude-over-time chart series from an analysis, thinning the fixes and splitting
 * them into numbered series wherever the covering segment changes.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.SegType

import kotlin.math.max

object Profile {
    public fun samples(a: Analysis, maxPts: Int = 500): List<ProfileSample> {
        val n = a.fixes.size
        if (n < 2) return emptyList()
        // Maps each fix to the index of the last segment covering it; fixes that no segment covers
        // keep -1 and are drawn as IDLE.
        val segOf = IntArray(n) { -1 }
        for ((si, s) in a.segments.withIndex()) {
            for (i in s.start..kotlin.math.min(s.end, n - 1)) {
                segOf[i] = si
            }
        }
        // For example, n = 1234 and maxPts = 500 give step 2, which keeps indices 0 to 1232 and
        // then adds the final 1233.
        val step = max(1, n / maxPts)
        var idx = (0..(n - 1)).step(step).toMutableList()
        if (idx.last() != n - 1) idx.add(n - 1)
        val out = mutableListOf<ProfileSample>()
        var last = Int.MIN_VALUE
        var series = 0
        for (i in idx) {
            val si = segOf[i]
            val type = if (si >= 0) {
                a.segments[si].type
            } else {
                SegType.IDLE
            }
            // On a segment change, repeat the previous point in the new series so the lines join
            if (si != last) {
                out.lastOrNull()?.let {
                    series++
                    out.add(ProfileSample(it.i, it.t, it.alt, series, type))
                }
                last = si
            }
            out.add(ProfileSample(i, a.fixes[i].t, a.smoothAlt[i], series, type))
        }
        return out
    }
}
