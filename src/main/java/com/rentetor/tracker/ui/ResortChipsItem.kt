/*
 * Lays out one resort's status chips in a row: pistes, lifts, offline map and built-in map. Counts
 * come from the live ResortInfo when positive, otherwise from the built-in entry. Reading info,
 * packReady and panoVer during composition makes changes to them recompose the row.
 */
package com.rentetor.tracker.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentetor.tracker.data.PanoStore
import com.rentetor.tracker.data.ResortInfo
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.util.L

internal class ResortChipsItem(
    private val entry: BuiltinResorts.Entry?,
    private val resortId: Long?,
    private val info: MutableState<ResortInfo?>,
    private val packReady: MutableState<Boolean>,
    private val panoVer: State<Map<String, Long>>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke() {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A zero or missing stats count falls through to the entry. For example, stats
                // pistes 0 with entry pistes 12 gives 12, and no stats with no entry gives 0.
                val pistes = info.value?.stats?.pistes?.takeIf { it > 0 } ?: entry?.pistes ?: 0
                val lifts  = info.value?.stats?.lifts?.takeIf { it > 0 } ?: entry?.lifts  ?: 0
                // This first chip always appears. With no piste count, it says the resort is saved
                // when resortId is set and reports missing piste data otherwise.
                Chip(
                    if (pistes > 0) L("雪道 $pistes 条", "$pistes pistes")
                    else L(
                        if (resortId != null) "我的雪场" else "还没雪道数据",
                        if (resortId != null) "In my resorts" else "No piste data"))
                if (lifts > 0) Chip(L("缆车 $lifts 条", "$lifts lifts"))
                // 离线雪道图：包就绪即显示，该雪场有全景缓存时标 3D+2D
                if (packReady.value) {
                    val s = info.value?.slug
                    // Keyed on the slug and that slug's panoVer value, so a version change reruns
                    // PanoStore.has. A null slug gives false.
                    val has3d = remember(s, panoVer.value[s]) {
                        s != null && PanoStore.has(ctx, s)
                    }
                    Chip(if (has3d) L("离线雪道图 3D+2D", "Offline map 3D+2D")
                         else L("离线雪道图 2D", "Offline map 2D"))
                }
                if (entry != null && entry.hasMap) Chip(L("内置雪道图", "Built-in map"))
            }
    }
}
