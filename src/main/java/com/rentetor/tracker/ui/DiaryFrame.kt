/*
 * Maps latitude and longitude into a unit square for drawing and back again, with north at the
 * top.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.geometry.Offset

class DiaryFrame(
    val k: Double, val minX: Double, val minY: Double, val span: Double,
    val ox: Double, val oy: Double,
) {
    fun pt(lat: Double, lon: Double) = Offset(
        ((lon * k - minX + ox) / span).toFloat(),
        (1 - (lat - minY + oy) / span).toFloat())

    /**
     * geo reverses pt and returns the pair as latitude to longitude.
     */
    fun geo(x: Double, y: Double): Pair<Double, Double> =
        ((1 - y) * span + minY - oy) to ((x * span + minX - ox) / k)

    /**
     * Treats span as degrees at about 111,320 m each.
     */
    val meters get() = span * 111_320
}
