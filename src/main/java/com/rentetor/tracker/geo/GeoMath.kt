package com.rentetor.tracker.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances on the Earth and in local metres. */
object GeoMath {
    private const val R = 6.3710088E06

    /** Great-circle (haversine) distance in metres. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * R * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** Planar distance from (px,py) to the segment (ax,ay)-(bx,by), all in local metres. */
    fun pointToSegment(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    /** The box around a point: [south, west, north, east] in degrees. */
    fun bbox(lat: Double, lon: Double, radiusM: Double): DoubleArray {
        val dLat = Math.toDegrees(radiusM / R)
        val dLon = Math.toDegrees(radiusM / (R * cos(Math.toRadians(lat))))
        return doubleArrayOf(lat - dLat, lon - dLon, lat + dLat, lon + dLon)
    }
}
