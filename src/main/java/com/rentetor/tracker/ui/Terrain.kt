/*
 * Holds a size by size elevation grid over a lat/lon box, stored row by row with row 0 at the
 * north edge. height returns a value by blending the four nearest grid cells.
 */
package com.rentetor.tracker.ui

import kotlin.math.min

/**
 * A bilinear-sampled elevation grid over a lat/lon bbox.
 */
class Terrain(
    val s: Double,
    val w: Double,
    val n: Double,
    val e: Double,
    val size: Int,
    val elev: FloatArray,
    val attribution: String,
) {
    /** Height at a coordinate, or null outside the loaded bbox. */
    fun height(lat: Double, lon: Double): Double? {
        // Cell centres sit at whole-number positions, so at lon equal to w, fx is -0.5, which
        // still counts as inside.
        val fx = (lon - w) / (e - w) * size - 0.5
        val fy = (n - lat) / (n - s) * size - 0.5
        if (fx < -0.5 || fy < -0.5 || fx > size - 0.5 || fy > size - 0.5) return null
        // Clamping makes the outer half-cells reuse their border values.
        val x = fx.coerceIn(0.0, (size - 1).toDouble()); val y = fy.coerceIn(0.0, (size - 1).toDouble())
        val x0 = x.toInt(); val y0 = y.toInt()
        val x1 = min(x0 + 1, size - 1); val y1 = min(y0 + 1, size - 1)
        val tx = x - x0; val ty = y - y0
        fun at(i: Int, j: Int) = elev[j * size + i].toDouble()
        val h0 = at(x0, y0) * (1 - tx) + at(x1, y0) * tx
        val h1 = at(x0, y1) * (1 - tx) + at(x1, y1) * tx
        return h0 * (1 - ty) + h1 * ty
    }
}
