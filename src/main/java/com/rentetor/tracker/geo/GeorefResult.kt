package com.rentetor.tracker.geo

import kotlin.math.sqrt

/** A fitted transform with each control point's residual in pixels. */
class GeorefResult(val method: GeorefMethod, val transform: GeoToImage, val residuals: DoubleArray) {
    /** Root mean square of the finite residuals (0 when there are none). */
    val rms: Double = residuals.filter { it.isFinite() }
        .let { r -> if (r.isEmpty()) 0.0 else sqrt(r.sumOf { it * it } / r.size) }
}
