/*
 * Installs a builtin resort entry and then selects a cover card for it, so that the selected card
 * carries the new resort's id.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.osm.BuiltinResorts

internal suspend fun resortDetailPickJob(
  ctx: Context,
  e: BuiltinResorts.Entry,
  covers: State<List<ResortCovers.Cover>>,
  resorts: State<List<Resort>>,
  focus: FocusManager,
  q: MutableState<String>,
) {
  // Installation must finish first, because its id is copied into the card below.
  val r: Resort = BuiltinResorts.install(ctx, e)
  // covers and resorts are read after install returns, so the card uses their values at that
  // moment.
  resortDetailScreenPick(focus, q, CoverFeed.fromEntry(e, covers.value,
      resorts.value).copy(resortId = r.id))
}
