/*
 * Resizes an overlay from one corner chosen by cx and cy, keeping its width and height locked
 * together through asp. Width is a fraction of dw, and height in pixels follows from width times
 * dw times asp.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The horizontal and vertical drag are averaged into one width change, for example dw=1000,
 * asp=0.5, d=(20,10), cx=cy=1 gives 0.02 each, so 0.02. The result is limited to 0.12..0.95, and a
 * 0 corner shifts left or top so the opposite edge stays put.
 */
internal suspend fun PointerInputScope.overlayEditorSizeDrag(
    place: Place,
    dw: Float,
    asp: Float,
    dh: Float,
    tick: MutableState<Int>,
    cx: Int,
    cy: Int
) = detectDragGestures(
    onDragEnd = {
        clampAndSnap(place, dw, asp, dh)
        tick.value++
    },
    onDrag = { ch, d ->
        ch.consume()
        val dxN = if (cx == 1) d.x / dw else (-d.x / dw)
        val dyN = if (cy == 1) d.y / dw / asp else (-d.y / dw / asp)
        val delta = (dxN + dyN) / 2f
        val oldW = place.width
        place.width = (place.width + delta).coerceIn(0.12f, 0.95f)
        val dwdiff = place.width - oldW
        if (cx == 0) place.left -= dwdiff
        if (cy == 0) place.top -= dwdiff * dw * asp / dh
        tick.value++
    }
)
