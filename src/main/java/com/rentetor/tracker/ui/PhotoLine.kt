package com.rentetor.tracker.ui

import androidx.compose.ui.graphics.Color

/** A line drawn over a photo: flat point coordinates, colour, stroke width
 *  in dp and an optional dash. */
class PhotoLine(
    val pts: FloatArray, val color: Color, val widthDp: Float,
    val dashed: Boolean = false,
)
