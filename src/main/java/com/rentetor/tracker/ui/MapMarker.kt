/*
 * Point marker at a latitude and longitude with colour, a dp size defaulting to 14, and optional
 * icon, label and caption.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap

class MapMarker(
    val lat: Double,
    val lon: Double,
    val color: Int,
    val sizeDp: Float = 14f,
    val icon: Bitmap? = null,
    val label: String? = null,
    val caption: String? = null,
)
