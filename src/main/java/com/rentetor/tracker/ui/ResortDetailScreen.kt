/*
 * Shows one resort card: ResortFocus.center, or else the first card of a pool built from stored
 * resorts and cover photos. Loading the card's ResortInfo yields a slug, and the slug keys all
 * pack state holders. The built-in index is matched to the card by equal name or by
 * GeoMath.distance under 1500. The helpers resolve a card to a stored resort id by installing the
 * matching built-in entry or inserting a new Resort. They then write the updated card back into
 * ResortFocus.center. Search rows also switch the card through that flow.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackOverlay
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.data.PanoStore
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.data.ResortInfo
import com.rentetor.tracker.data.ResortInfoStore
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/** The resort card that ResortFocus.center holds (the first of the pool when none): hero, chips, pack, info, links, search. */
@Composable
fun ResortDetailScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val center = ResortFocus.center.collectAsState()
    val covers = ResortCovers.list.collectAsState()
    val resorts = remember { SkiApp.db.resorts().observeAll() }.collectAsState(emptyList())
    val panoVer = PanoStore.version.collectAsState()
    val index = remember { mutableStateOf(BuiltinResorts.Index("", emptyList())) }
    val localIndex = remember { mutableStateOf<BuiltinResorts.Index?>(null) }
    val q = remember { mutableStateOf("") }
    val showBuiltin = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // A failed cover refresh is swallowed. The index is loaded once and copied into localIndex so
    // later installs reuse it.
    LaunchedEffect(Unit) {
        runCatching { ResortCovers.refresh(ctx) }
        index.value = BuiltinResorts.index(ctx); localIndex.value = index.value
    }
    // The pool is rebuilt only when the stored resorts or the cover list change.
    val pool = remember(resorts.value, covers.value) { CoverFeed.pool(resorts.value, covers.value, null, null) }
    val card = center.value ?: pool.firstOrNull()
    // Info resets to null for each new card key. Until it loads, slug is null and the pack item
    // stays hidden.
    val info = remember(card?.key) { mutableStateOf<ResortInfo?>(null) }
    LaunchedEffect(card?.key) { if (card != null) info.value = ResortInfoStore.get(ctx, card.name, card.lat, card.lon) }
    val slug = info.value?.slug
    // All pack state is keyed on slug, so another resort starts with fresh flags. Readiness starts
    // from PackStore.has.
    val packReady = remember(slug) { mutableStateOf(slug != null && PackStore.has(ctx, slug)) }
    val packBusy = remember(slug) { mutableStateOf(false) }
    val packErr = remember(slug) { mutableStateOf<String?>(null) }
    val packProgress = remember(slug) { mutableStateOf(0f) }
    val thumbOsm = remember { mutableStateOf(OsmData(emptyList(), emptyList())) }
    val thumbScheme = remember(card?.countryCode) { mutableStateOf(PisteStyle.schemeFor(card?.countryCode)) }
    // The index starts empty, so entry is null until BuiltinResorts.index has loaded.
    val entry = remember(card?.key, index.value) {
        card?.let { c -> index.value.entries.firstOrNull { it.name == c.name || GeoMath.distance(it.lat, it.lon, c.lat, c.lon) < 1500 } }
    }

    Scaffold(topBar = { BackTopBar(card?.name ?: L("雪场", "Resorts"), nav) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (card != null) {
                item { ResortDetailItem(card.resortId, card, scope, ctx, nav, panoVer, thumbOsm, thumbScheme, busy, index).content(this) }
                item { ResortChipsItem(entry, card.resortId, info, packReady, panoVer, ctx)() }
                if (slug != null) item { ResortDetailItemContent(scope, ctx, slug, packReady, packBusy, packErr, packProgress) }
                info.value?.let { item { ResortInfoItem(it) } }
                item { CoverCardInfoItem(card)(this) }
                item {
                    Row(Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton({ scope.launch { navigateToWeather(ctx, busy, localIndex, card, nav) } }, Modifier.weight(1f)) { Text(L("天气", "Weather")) }
                        OutlinedButton({ scope.launch { navigateToTransport(ctx, busy, localIndex, card, nav) } }, Modifier.weight(1f)) { Text(L("交通", "Getting there")) }
                    }
                }
                item {
                    Row(Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Editing needs a stored id, so the card is resolved or installed first. A
                        // null id does not navigate.
                        OutlinedButton({ scope.launch { resortDetailInstalled(ctx, busy, localIndex, card)?.let { nav.navigate(Routes.resort(it)) } } }, Modifier.weight(1f)) { Text(L("编辑雪场", "Edit resort")) }
                        // Both targets are written before navigating, and slug may still be null
                        // here.
                        OutlinedButton({ RoadbookTarget.slug = slug; RoadbookTarget.name = card.name; nav.navigate(Routes.ROADBOOK) }, Modifier.weight(1f)) { Text(L("一日路书", "One-day plan")) }
                    }
                }
            }
            item { OutlinedButton({ nav.navigate(Routes.resort(0)) }, Modifier.fillMaxWidth().padding(horizontal = 18.dp)) { Text(L("添加雪场", "Add a resort")) } }
            item { with(ResortDetailQuickRowItem(showBuiltin)) { invoke() } }
            if (showBuiltin.value) {
                val entries = index.value.entries
                items(entries.size) { i ->
                    val e = entries[i]
                    Text(e.name, Modifier.fillMaxWidth().clickable {
                        showBuiltin.value = false
                        // The list closes before the pick job starts.
                        scope.launch { resortDetailPickJob(ctx, e, covers, resorts, focus, q) }
                    }.padding(horizontal = 18.dp, vertical = 10.dp))
                }
            }
            item {
                OutlinedTextField(q.value, { q.value = it }, Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                    label = { Text(L("搜索雪场", "Search resorts")) }, singleLine = true)
            }
            // A blank query matches every card. Otherwise a case-insensitive substring of the name
            // or alt must match; for example, "val" finds "Val Thorens".
            val hits = pool.filter { q.value.isBlank() || it.name.contains(q.value, true) || it.alt?.contains(q.value, true) == true }
            items(hits.size) { i -> with(ResortDetailSearchItem(hits, focus, center, q)) { invoke(i) } }
        }
    }
}

/** Hero of the detail page: the pack map, else the cover photo, else a drawn scene; the action records here. */
@Composable
internal fun MapHero(card: CoverCard, osm: OsmData, scheme: PisteScheme, pack: PackOverlay, lines: PackLines?,
    height: Dp, slug: String?, hasPano: Boolean, onRecord: () -> Unit) {
    // This decodes once per pack file. A missing file gives null, so the hero falls through to the
    // cover photo.
    val png = remember(pack.png) { pack.png?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) } }
    Box(Modifier.fillMaxWidth().height(height).background(Color(0xFF16202F))) {
        // Precedence runs pack map, then cover photo, then piste thumbnail when OSM lines exist,
        // then a drawn scene.
        when {
            png != null -> Image(png.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            card.image != null -> NetImage(card.image, ContentScale.Crop, Modifier.fillMaxSize())
            osm.lines.isNotEmpty() -> PisteThumb(osm, scheme, Modifier.fillMaxSize())
            else -> Canvas(Modifier.fillMaxSize()) { drawScenery(card.name) }
        }
        Column(Modifier.align(Alignment.BottomStart).padding(18.dp)) {
            Text(card.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(card.place + (if (hasPano) "  · 3D" else ""), color = Color(0xCCFFFFFF), fontSize = 12.sp)
            card.credit?.let { Text("© $it", color = Color(0x88FFFFFF), fontSize = 9.sp) }
        }
        Button(onRecord, Modifier.align(Alignment.BottomEnd).padding(18.dp)) { Text(L("在这里滑", "Ski here")) }
    }
}

@Composable
internal fun Chip(text: String) {
    Text(text, Modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(horizontal = 10.dp, vertical = 4.dp), fontSize = 11.sp)
}

@Composable
internal fun QuickRow(onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(L("从内置雪场目录里选", "Pick from the built-in resort list"), Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null)
    }
}

/**
 * The row holding the current center card is highlighted. Place and distance join with a dot, and
 * null parts are dropped.
 */
@Composable
internal fun SearchRow(item: CoverCard, isCenter: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .background(if (isCenter) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
        .padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.name, fontWeight = FontWeight.SemiBold)
            Text(listOfNotNull(item.place, item.distanceText()).joinToString(" · "), fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

internal fun searchRowClick(item: CoverCard, focus: FocusManager, query: MutableState<String>): () -> Unit =
    PickCoverAction(item, focus, query)

/** Makes [card] the one the page shows. */
internal fun resortDetailScreenPick(focus: FocusManager, q: MutableState<String>, card: CoverCard) {
    focus.clearFocus()
    q.value = ""
    ResortFocus.center.value = card
}

/** The card's resort id: its own, else the built-in entry installed, else a new resort from the card. */
internal suspend fun resortDetailInstalled(ctx: Context, loading: MutableState<Boolean>,
    localIndex: MutableState<BuiltinResorts.Index?>, card: CoverCard): Long? {
    // A card already tied to a stored resort returns at once, without touching the loading flag.
    card.resortId?.let { return it }
    // The finally block resets loading even when loading the index, installing or inserting
    // throws.
    loading.value = true
    try {
        // This reuses the cached index; otherwise it loads the index and caches it for the next
        // call.
        val idx = localIndex.value ?: BuiltinResorts.index(ctx).also { localIndex.value = it }
        // This uses the same match rule as the screen's entry: equal name, or GeoMath.distance
        // under 1500.
        val e = idx.entries.firstOrNull { it.name == card.name || GeoMath.distance(it.lat, it.lon, card.lat, card.lon) < 1500 }
        val id = if (e != null) BuiltinResorts.install(ctx, e).id
        else SkiApp.db.resorts().insert(Resort(name = card.name, countryCode = card.countryCode, lat = card.lat, lon = card.lon))
        // Writing the id back means the next action on this card takes the early return.
        ResortFocus.center.value = card.copy(resortId = id)
        return id
    } finally { loading.value = false }
}

/**
 * An empty index, as before loading, is passed as null so the call loads its own. Because the
 * holder is new on each call, a loaded index is not stored back into index.
 */
internal suspend fun resortDetailScreenInstalled(ctx: Context, busy: MutableState<Boolean>,
    index: MutableState<BuiltinResorts.Index>, c: CoverCard): Long? =
    resortDetailInstalled(ctx, busy, mutableStateOf(index.value.takeIf { it.entries.isNotEmpty() }), c)

@Composable
internal fun RowScope.ResortDetailDownloadLabel(busy: MutableState<Boolean>, progress: MutableState<Float>) =
    PackButtonLabel(busy, progress)

@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Text(label, Modifier.padding(horizontal = 10.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, Modifier.weight(1f), fontSize = 13.sp)
    }
}

/** 46.01234, 7.56789 → "46.0123°N 7.5679°E". */
internal fun coordsText(lat: Double, lon: Double): String =
    String.format(Locale.US, "%.4f°%s %.4f°%s", abs(lat), if (lat >= 0) "N" else "S", abs(lon), if (lon >= 0) "E" else "W")

/**
 * Positive hours read as ahead, negative as behind, and the sign is dropped from the number. For
 * example, -3 becomes "3 h behind you".
 */
internal fun offsetText(h: Int): String = when {
    h == 0 -> L("与你同时", "same as you")
    h > 0 -> L("比你快 $h 小时", "$h h ahead of you")
    else -> L("比你慢 ${-h} 小时", "${-h} h behind you")
}
