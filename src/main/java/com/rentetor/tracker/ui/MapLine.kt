/*
 * Polyline data: latitude and longitude arrays, colour, stroke width in dp and an optional dashed
 * flag.
 */
package com.rentetor.tracker.ui

class MapLine(
    val lats: DoubleArray,
    val lons: DoubleArray,
    val color: Int,
    val widthDp: Float,
    val dashed: Boolean = false,
)
