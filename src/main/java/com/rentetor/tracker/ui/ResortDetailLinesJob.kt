package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackOverlay
import com.rentetor.tracker.data.PackStore
import org.json.JSONObject

/** Loads the pack's cached lines file into [mapLines], or null when there is none. */
internal suspend fun resortDetailLinesJob(
  mapPack: PackOverlay,
  lpCtx: Context,
  mapLines: MutableState<PackLines?>,
) {
  // A missing slug or lines file yields null, which clears any previously loaded lines. A
  // malformed file also yields null.
  val parsed = run {
    val slug = mapPack.slug ?: return@run null
    val f = PackStore.linesFile(lpCtx, slug)
    f.exists() || return@run null
    runCatching { PackLines.parse(JSONObject(f.readText())) }.getOrNull()
  }
  mapLines.value = parsed
}
