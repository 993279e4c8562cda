/*
 * Animates the offset down to minD over a 320 ms tween, then reports collapsed and hidden.
 */
package com.rentetor.tracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.animateOffsetThenHide(offset: Animatable<Float, AnimationVector1D>,
    minD: Float, onExpandedChange: (Boolean) -> Unit, onHiddenChange: (Boolean) -> Unit) {
  offset.animateTo(minD, tween(320))
  // Both callbacks run only after animateTo returns, so a cancelled animation never flips either
  // state.
  onExpandedChange(false)
  onHiddenChange(true)
}
