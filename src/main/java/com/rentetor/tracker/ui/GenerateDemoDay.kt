/*
 * Runs demo-day creation as one suspending step. A failure is written into the shared message, the
 * busy flag is then cleared, and on success the day screen opens.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.demo.DemoData
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.util.L
import java.time.LocalDate

/** Generate the full demo day, then open it. */
private class GenerateDemoDay(
    private val nav: NavController,
    private val ctx: Context,
    private val resort: Resort,
    private val osm: State<OsmData?>,
    private val osmMsg: MutableState<String?>,
    private val demoBusy: MutableState<Boolean>
) {
    suspend fun run() {
        val dayResult = runCatching { DemoData.createDay(ctx, resort, osm.value) }
        dayResult.onFailure { osmMsg.value = L("生成失败：${it.message}", "Failed: ${it.message}") }
        // A failure falls back to -1, which skips the navigation below, while any id of 0 or more
        // counts as success.
        val dayId = dayResult.getOrDefault(-1)
        demoBusy.value = false
        // The route is built from yesterday's epoch day, not from the returned id.
        if (dayId >= 0) nav.navigate(Routes.day(LocalDate.now().minusDays(1).toEpochDay()))
    }
}
