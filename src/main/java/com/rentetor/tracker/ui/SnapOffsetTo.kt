/*
 * Jumps the offset straight to the target with no animation, which also stops any animation
 * running on it.
 */
package com.rentetor.tracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.snapOffsetTo(offset: Animatable<Float, AnimationVector1D>,
    target: Float) {
  offset.snapTo(target)
}
