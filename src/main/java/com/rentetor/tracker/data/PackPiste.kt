/*
 * Models a ski run as parallel latitude/longitude arrays with optional elevations. Length,
 * vertical drop and slope are each computed lazily once, and slope reuses the other two. distanceM
 * takes the minimum of segDistM over every segment.
 */
package com.rentetor.tracker.data

import com.rentetor.tracker.geo.GeoMath

/** 雪道：几何（经纬度、可选海拔）与名称、编号、难度及标注信息。 */
class PackPiste(
    val name: String, val ref: String, val diff: String,
    val lats: DoubleArray, val lons: DoubleArray, val ele: DoubleArray?,
    val nameEn: String = "",
    val label: String = "",
    val labelAt: Int = -1,
    val labelAngle: Float? = null,
    val labelPriority: Int = 0,
) {
    /**
     * Sums GeoMath distances between consecutive vertices; with fewer than two points this is 0.
     */
    val lengthM: Double by lazy {
        var len = 0.0
        for (i in 1 until lats.size)
            len += GeoMath.distance(lats[i - 1], lons[i - 1], lats[i], lons[i])
        len
    }
    val verticalM: Double? by lazy {    // max-min 不依赖顶点顺序
        val e = ele ?: return@lazy null
        if (e.isEmpty()) null else e.max() - e.min()
    }
    val slopeDeg: Double? by lazy {
        val v = verticalM ?: return@lazy null
        // A run shorter than 30 m gives null; otherwise, for example, a 100 m drop over 200 m
        // gives atan(0.5) ≈ 26.6°.
        if (lengthM < 30.0) null else Math.toDegrees(kotlin.math.atan(v / lengthM))
    }
    val fallbackLabel: String
        get() = when {          // 无 name/ref 时用通用标签
            name.isNotBlank() -> name
            ref.isNotBlank() -> ref
            else -> "雪道"
        }

    /** 点到多段线的最短距离（米），以纬度余弦缩放经度（小范围足够）。 */
    fun distanceM(lat: Double, lon: Double): Double {
        if (lats.size == 1) return GeoMath.distance(lat, lon, lats[0], lons[0])
        // With no vertices the loop never runs, so MAX_VALUE is returned.
        var best = Double.MAX_VALUE
        for (i in 1 until lats.size)
            best = kotlin.math.min(best, segDistM(lat, lon, lats[i - 1], lons[i - 1], lats[i], lons[i]))
        return best
    }

    private fun segDistM(pLat: Double, pLon: Double, aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val k = 111_320.0
        val kLon = kotlin.math.cos(Math.toRadians(pLat)) * k
        val px = pLon * kLon; val py = pLat * 110_540.0
        val ax = aLon * kLon; val ay = aLat * 110_540.0
        val bx = bLon * kLon; val by = bLat * 110_540.0
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A near-zero-length segment is measured to a, which avoids dividing by zero.
        if (len2 < 1e-9) return Math.hypot(px - ax, py - ay)
        var t = ((px - ax) * dx + (py - ay) * dy) / len2
        // Clamping sends points past either end to that endpoint, so t=1.4 measures to b.
        t = t.coerceIn(0.0, 1.0)
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy))
    }
}
