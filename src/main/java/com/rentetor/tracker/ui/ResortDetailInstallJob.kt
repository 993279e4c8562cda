/*
 * Runs resortDetailScreenInstalled for a card, then calls navigateTab with "record" only when that
 * call returns a non-null id.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.rentetor.tracker.osm.BuiltinResorts

internal suspend fun resortDetailInstallJob(
  c: CoverCard,
  ctx: Context,
  busy: MutableState<Boolean>,
  index: MutableState<BuiltinResorts.Index>,
  nav: NavController,
) {
  val id: Long? = resortDetailScreenInstalled(ctx, busy, index, c)
  id?.let { navigateTab(nav, "record") }
}
