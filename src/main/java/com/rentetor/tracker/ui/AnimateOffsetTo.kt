/*
 * Animates the offset to the given target over a 300 ms tween, suspending until the animation ends
 * or is cancelled.
 */
package com.rentetor.tracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.animateOffsetTo(offset: Animatable<Float, AnimationVector1D>,
    target: Float) {
  offset.animateTo(target, tween(300))
}
