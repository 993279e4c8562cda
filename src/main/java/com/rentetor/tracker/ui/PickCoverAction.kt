/*
 * A no-argument function object that passes its stored focus manager, query state and card to
 * resortDetailScreenPick.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class PickCoverAction(
  private val card: CoverCard,
  private val focus: FocusManager,
  private val q: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    resortDetailScreenPick(focus, q, card)
  }
}
