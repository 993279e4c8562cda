package com.rentetor.tracker.ui

import androidx.compose.ui.graphics.Color

/**
 * A single colored dot drawn on a keyframe at ([x], [y]).
 *
 * [label] is optional; [radiusDp] is the dot radius in dp.
 */
class PhotoMarker(
    val x: Float,
    val y: Float,
    val color: Color,
    val label: String? = null,
    val radiusDp: Float = 7f,
)
