/*
 * Supplies the lazy-list item content for the map hero at the top of the resort detail list. The
 * item reads the pack overlay for the resort id and loads that pack's lines in the background. It
 * also checks whether a panorama is stored for the pack's slug. It then draws MapHero with these
 * results, and MapHero's action runs the install job.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackOverlay
import com.rentetor.tracker.data.PanoStore
import com.rentetor.tracker.data.rememberPackOverlay
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Map hero item of the resort detail list; its action installs the resort and opens recording. */
internal class ResortDetailItem(
  private val resortId: Long?,
  private val card: CoverCard,
  private val scope: CoroutineScope,
  private val context: Context,
  private val nav: NavController,
  private val panoVer: State<Map<String, Long>>,
  private val thumbOsm: MutableState<OsmData>,
  private val thumbScheme: MutableState<PisteScheme>,
  private val busy: MutableState<Boolean>,
  private val index: MutableState<BuiltinResorts.Index>,
) {
  /**
   * mapLines is remembered per slug, so a new slug starts from null until resortDetailLinesJob,
   * relaunched by the LaunchedEffect on that slug, fills it in.
   */
  val content: @Composable LazyItemScope.() -> Unit = {
    val mapPack: PackOverlay = rememberPackOverlay(resortId)
    val lpCtx = LocalContext.current
    val mapLines = remember(mapPack.slug) { mutableStateOf<PackLines?>(null) }
    LaunchedEffect(mapPack.slug) { resortDetailLinesJob(mapPack, lpCtx, mapLines) }
    val hasPano: Boolean = remember(mapPack.slug, panoVer.value[mapPack.slug]) {
      // Keying on panoVer's entry for this slug makes a version change re-run PanoStore.has. A
      // null slug gives null == true, which is false.
      mapPack.slug?.let { PanoStore.has(lpCtx, it) } == true
    }
    MapHero(card, thumbOsm.value, thumbScheme.value, mapPack, mapLines.value,
        LocalConfiguration.current.screenHeightDp.dp * 0.46f, mapPack.slug, hasPano,
        { scope.launch { resortDetailInstallJob(card, context, busy, index, nav) } })
  }
}
