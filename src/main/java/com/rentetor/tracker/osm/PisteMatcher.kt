/*
 * Samples up to 40 fixes, prunes lines by kind and a widened bounding box, then gives each sample
 * one vote for its nearest candidate in a local planar projection centred on the samples.
 */
package com.rentetor.tracker.osm

import com.rentetor.tracker.analysis.Fix
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.analysis.Segment
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.geo.LocalProjection

/**
 * 把一段移动（RUN=雪道 / LIFT=索道）匹配到最可能的 OSM 雪道/索道：
 * 对若干采样点找 35 米内的线，按命中份额最高者返回（命中 ≥30%）。
 */
object PisteMatcher {

    private const val MATCH_DIST = 35.0

    fun match(fixes: List<Fix>, seg: Segment, data: OsmData): OsmLine? {
        if (seg.type == SegType.IDLE) return null
        // Any type other than IDLE or RUN is treated as a lift.
        val targetKind = if (seg.type == SegType.RUN) OsmKind.PISTE else OsmKind.LIFT
        val idxs = sampleIndices(seg.start, seg.end, 40)
        if (idxs.isEmpty()) return null

        val sampLat = idxs.map { fixes[it].lat }
        val sampLon = idxs.map { fixes[it].lon }
        // Pads the sample box in degrees so lines just outside the fixes but within MATCH_DIST
        // survive pruning; a degree of latitude is about 111 km, so this is roughly 220 m.
        val margin = 0.002
        val minLat = sampLat.min() - margin
        val maxLat = sampLat.max() + margin
        val minLon = sampLon.min() - margin
        val maxLon = sampLon.max() + margin
        val cands = data.lines.filter { l ->
            // 索道不按类型过滤；雪道只保留下坡（排除越野等）
            l.kind == targetKind && (targetKind == OsmKind.LIFT || l.isDownhill) &&
                l.maxLat >= minLat && l.minLat <= maxLat &&
                l.maxLon >= minLon && l.minLon <= maxLon
        }
        if (cands.isEmpty()) return null

        val proj = LocalProjection(sampLat.average(), sampLon.average())
        val counts = HashMap<OsmLine, Int>()
        for (k in idxs.indices) {
            val px = proj.east(sampLon[k])
            val py = proj.north(sampLat[k])
            var bestLine: OsmLine? = null
            var bestD = MATCH_DIST
            for (c in cands) {
                val d = distanceToLine(px, py, c, proj)
                if (d < bestD) { bestD = d; bestLine = c }
            }
            bestLine?.let { counts[it] = (counts[it] ?: 0) + 1 }
        }

        val best = counts.maxByOrNull { it.value } ?: return null
        // The threshold uses all samples, not just voting ones: with 40 samples a line needs 12
        // votes.
        return if (best.value >= idxs.size * 0.3) best.key else null
    }

    private fun distanceToLine(px: Double, py: Double, line: OsmLine, proj: LocalProjection): Double {
        var minD = Double.MAX_VALUE
        // n is the segment count; a one-vertex line skips the loop and is handled below, while an
        // empty line stays at Double.MAX_VALUE and never matches.
        val n = line.lats.size - 1
        for (i in 0 until n) {
            val ax = proj.east(line.lons[i]);   val ay = proj.north(line.lats[i])
            val bx = proj.east(line.lons[i+1]); val by = proj.north(line.lats[i+1])
            val d = GeoMath.pointToSegment(px, py, ax, ay, bx, by)
            if (d < minD) minD = d
        }
        // 单点退化情况
        if (line.lats.size == 1) minD = GeoMath.distance(proj.toLat(py), proj.toLon(px),
            line.lats[0], line.lons[0])
        return minD
    }

    /**
     * Spreads n indices evenly over a..b with both ends included; for a=0, b=99, n=40 it yields 0,
     * 2, 5, … 99 because it*99/39 truncates. Long arithmetic keeps the product from overflowing
     * Int, and end before start gives an empty list.
     */
    private fun sampleIndices(a: Int, b: Int, n: Int): List<Int> {
        val count = b - a + 1
        if (count <= 0) return emptyList()
        return if (count <= n) (a..b).toList()
        else (0 until n).map { a + (it.toLong() * (count - 1) / (n - 1)).toInt() }
    }
}
