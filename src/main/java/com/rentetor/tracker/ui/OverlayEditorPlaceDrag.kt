/*
 * Moves a placed overlay by dragging. Pixel drag deltas become fractions, with horizontal ones
 * divided by dw and vertical ones by dh.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Each drag step consumes the change, shifts left and top, and increments tick so readers see an
 * update; on release clampAndSnap adjusts the result.
 */
internal suspend fun PointerInputScope.overlayEditorPlaceDrag(
    place: Place,
    dw: Float,
    asp: Float,
    dh: Float,
    tick: MutableState<Int>
) = detectDragGestures(
    onDragEnd = {
        clampAndSnap(place, dw, asp, dh)
        tick.value++
    },
    onDrag = { ch, d ->
        ch.consume()
        place.left += d.x / dw
        place.top += d.y / dh
        tick.value++
    }
)
