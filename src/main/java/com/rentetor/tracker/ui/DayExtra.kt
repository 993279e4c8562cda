/*
 * Derives slope figures for the day view from a run's smoothed altitudes and the distances between
 * its fixes.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.geo.GeoMath
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.roundToInt
import kotlin.math.tan

internal object DayExtra {
    /** 滑降段中最陡一段的坡度（度），按 50m 滑窗计算。 */
    fun maxSlopeDeg(a: Analysis): Double {
        var maxSlope = 0.0
        a.segments.forEach { s ->
            if (s.type != SegType.RUN || s.end <= s.start) return@forEach
            // dist holds the cumulative ground distance from the run's first fix, with dist[0] =
            // 0.
            val n = s.end - s.start + 1
            val dist = DoubleArray(n)
            for (i in s.start + 1..s.end) {
                val p = a.fixes[i - 1]; val c = a.fixes[i]
                dist[i - s.start] = dist[i - s.start - 1] +
                    GeoMath.distance(p.lat, p.lon, c.lat, c.lon)
            }
            var lo = 0
            for (hi in 0 until n) {
                if (lo < hi) lo = hi                 // 滑窗端点不倒退
                // lo moves forward until at least 50 m of ground lies between hi and lo.
                while (lo < n - 1 && dist[lo] - dist[hi] < 50.0) lo++
                val run50 = dist[lo] - dist[hi]
                // Once one window falls short of 50 m, every later start point is even closer to
                // the end, so the loop stops.
                if (run50 < 50.0) break               // 余下尾巴永远攒不到 50m 窗
                // Altitude lost from hi to lo; a 25 m drop over 50 m gives atan(0.5) ≈ 26.6°.
                val rise = a.smoothAlt[s.start + hi] - a.smoothAlt[s.start + lo]
                if (rise > 0) {
                    val deg = atan(rise / run50) * 180 / PI
                    if (deg <= 45.0) maxSlope = maxOf(maxSlope, deg)  // 舍弃 >45° 的读数
                }
            }
        }
        return maxSlope
    }

    /** 度数和百分比坡度两种读数，如「45° · 100%」；无坡度时为「—」。 */
    fun slopeText(deg: Double): String =
        if (deg <= 0) "—"
        else "${deg.roundToInt()}° · ${(tan(deg * PI / 180) * 100).roundToInt()}%"
}
