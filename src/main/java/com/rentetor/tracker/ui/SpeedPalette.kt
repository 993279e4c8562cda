/*
 * Turns speeds into colors along a three-stop gradient and cuts a track segment into short colored
 * polylines for the map. chunks takes its speed bounds from range, samples the segment's fix
 * indices, averages a.speed over each run of points and colors that run with color.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.graphics.Color

import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.Segment

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Blue → violet → pink speed colors. */
object SpeedPalette {

    /**
     * Each stop holds its position from 0 to 1, then red, green and blue as fractions.
     */
    private val stops = listOf(
        floatArrayOf(0.00f, 0.23f, 0.36f, 1.00f),
        floatArrayOf(0.50f, 0.61f, 0.23f, 1.00f),
        floatArrayOf(1.00f, 1.00f, 0.18f, 0.61f),
    )

    val colors: List<Color> get() = stops.map { Color(it[1], it[2], it[3]) }

    /** Speed range from 10 km/h up to the top speed, but at least 30 km/h. */
    fun range(a: Analysis): Pair<Double, Double> = (10 / 3.6) to maxOf(30 / 3.6, a.stats.maxSpeed)

    fun color(v: Double, lo: Double, hi: Double): Color {
        // Speed is normalised into 0..1, and a zero or inverted range falls back to the middle.
        // Example: lo 2.78, hi 8.33 and v 5.56 give p 0.5, which is exactly the middle stop.
        val p = if (hi > lo) ((v - lo) / (hi - lo)).coerceIn(0.0, 1.0).toFloat() else 0.5f
        var a = stops.first(); var b = stops.last()
        for (i in 0 until stops.size - 1)
            // Picks the first neighbouring pair of stops whose positions surround p.
            if (p >= stops[i][0] && p <= stops[i + 1][0]) { a = stops[i]; b = stops[i + 1]; break }
        val t = if (b[0] > a[0]) (p - a[0]) / (b[0] - a[0]) else 0f
        return Color(a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t, a[3] + (b[3] - a[3]) * t)
    }

    fun chunks(a: Analysis, s: Segment, maxPts: Int = 300, size: Int = 4): List<MapLine> {
        val (lo, hi) = range(a)
        val span = s.end - s.start
        // The step keeps roughly maxPts samples or fewer, so a span of 900 gives step 3.
        val step = max(1, span / maxPts)
        val pts = (s.start..s.end).step(step).toMutableList()
        // Appends the segment end when the stepping skipped over it.
        if (pts.last() != s.end) pts.add(s.end)
        if (pts.size < 2) return emptyList()
        val out = ArrayList<MapLine>()
        var i = 0
        while (i < pts.size - 1) {
            // A chunk spans up to size + 1 points, and the next chunk starts on this chunk's last
            // point so neighbouring lines meet.
            val end = min(i + size, pts.size - 1)
            val part = pts.subList(i, end + 1)
            val avg = part.sumOf {
                // Indices outside the speed list count as zero in the average.
                if (it in a.speed.indices) a.speed[it] else 0.0
            } / part.size
            val lats = part.map { a.fixes[it].lat }.toDoubleArray()
            val lons = part.map { a.fixes[it].lon }.toDoubleArray()
            out.add(MapLine(lats, lons, color(avg, lo, hi).toArgbInt(), 4.5f))
            i = end
        }
        return out
    }

    /**
     * Packs the color as opaque ARGB, rounding each 0..1 channel to 0..255.
     */
    private fun Color.toArgbInt(): Int =
        (0xFF shl 24) or ((red * 255).roundToInt() shl 16) or
            ((green * 255).roundToInt() shl 8) or (blue * 255).roundToInt()
}
