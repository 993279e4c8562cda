/*
 * Raises the loading flag and clears the error at once, then, in a coroutine on the caller's
 * scope, fetches the list and writes the areas, an empty-list notice or the failure text into the
 * shared states.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the country's named ski areas (cached per country; [refresh] downloads again) into [areas]. */
internal fun skiAreaLibraryDialogLoad(
    scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String>, ctx: Context,
    country: String, areas: MutableState<List<OsmRepository.SkiArea>>, refresh: Boolean,
) {
    loading.value = true; error.value = ""
    scope.launch {
        // runCatching turns any exception from the fetch into the failure branch, so the loading
        // flag below is lowered either way.
        runCatching { OsmRepository.skiAreas(ctx, country, refresh) }
            .onSuccess { list -> areas.value = list; if (list.isEmpty()) error.value = L("这个国家在 OSM 里没有命名的雪场", "No named ski areas for this country in OSM") }
            .onFailure { e -> error.value = L("获取失败：${e.message}（Overpass 服务繁忙时请稍后重试）", "Failed: ${e.message} (if Overpass is busy, try again later)") }
        loading.value = false
    }
}
