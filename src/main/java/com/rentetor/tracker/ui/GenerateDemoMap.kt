/*
 * Builds the demo map image from already-loaded OSM data. On success it opens the georeferencer
 * with the new image id, and on failure it writes the error into the shared message.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.demo.DemoData
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.util.L

/** Build the demo trail map, then open it in the georeferencer. */
private class GenerateDemoMap(
    private val ctx: Context,
    private val resort: Resort,
    private val osm: OsmData,
    private val nav: NavController,
    private val osmMsg: MutableState<String?>,
    private val demoBusy: MutableState<Boolean>
) {
    suspend fun run() {
        runCatching { DemoData.createMapImage(ctx, resort, osm) }
            .onSuccess { id -> nav.navigate(Routes.georef(id)) }
            .onFailure { osmMsg.value = L("生成失败：${it.message}", "Failed: ${it.message}") }
        // The flag is cleared after either outcome, so the busy indicator stops whether navigation
        // happened or an error was shown.
        demoBusy.value = false
    }
}
