/*
 * Jumps the offset, without animating, to the position homeSheetDragPx derives from the drag
 * state, stopping any running animation on it.
 */
package com.rentetor.tracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.snapOffsetToDragPx(offset: Animatable<Float, AnimationVector1D>,
    dragPx: MutableState<Float>) {
  offset.snapTo(homeSheetDragPx(dragPx))
}
