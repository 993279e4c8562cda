/*
 * Shows one calendar day of recorded skiing as a replayable track. loadDay gathers all sessions
 * for the day, analyses their fixes together, and attaches a resort, OSM data, photo maps and
 * piste names. DayDetailScreen reloads that data when the day or a reload counter changes, and it
 * owns the delete dialog. DayContent keeps one cursor, an index into the fixes. The play loop,
 * slider, elevation profile and segment rows all write that cursor. The map, the info line and
 * PhotoReplay read it. Tab 0 shows a panorama or OSM map, and each further tab is a georeferenced
 * photo map.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.RideAnalyzer
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.analysis.Segment
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PanoStore
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.data.rememberPackOverlay
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.geo.GeorefMethod
import com.rentetor.tracker.geo.Georeferencer
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.osm.PisteMatcher
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.ControlPointsJson
import com.rentetor.tracker.util.Days
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Colours are ARGB ints. The lift and run colours are internal so other files in the module can
 * use them. SELECT_COLOR marks the selected segment and the photo-map cursor.
 */
internal const val LIFT_COLOR = 0xFF607D8B.toInt()
internal const val RUN_COLOR = 0xFFE8650F.toInt()
private const val SELECT_COLOR = 0xFFFFD60A.toInt()

/**
 * Runs on the IO dispatcher and returns null when no session starts within the day's bounds, which
 * the screen treats as "no data".
 */
private suspend fun loadDay(date: LocalDate): DayData? = withContext(Dispatchers.IO) {
    val db = SkiApp.db
    val sessions = db.sessions().between(Days.startMs(date), Days.endMs(date))
    if (sessions.isEmpty()) return@withContext null
    val ids = sessions.map { it.id }
    // Points from every session of the day go into one analysis, so segment start/end indices and
    // the names map refer to this combined fix list.
    val analysis = RideAnalyzer.analyze(db.points().forSessions(ids).map { it.toFix() })

    val resorts = db.resorts().all()
    // 会话里记下的雪场优先；没有记录时按距离找最近的雪场
    val fromSession = sessions.firstNotNullOfOrNull { s -> s.resortId }
        ?.let { id -> resorts.firstOrNull { r -> r.id == id } }
    // A resort stored on any session wins. Otherwise the nearest resort to the first fix is
    // chosen, but only within its radius plus 2 km. For example, radiusKm 3 gives a limit of 3 ×
    // 1000 + 2000 = 5000 m. The result stays null when there are no fixes or no resort is close
    // enough.
    val resort = fromSession ?: analysis.fixes.firstOrNull()?.let { f ->
        resorts.asSequence()
            .map { it to GeoMath.distance(f.lat, f.lon, it.lat, it.lon) }
            .filter { (r, d) -> d < r.radiusKm * 1000 + 2000 }
            .minByOrNull { it.second }?.first
    }
    // osm may be null. Every consumer below checks for that, both piste naming and the tip text.
    val osm = OsmRepository.load(resort)
    // A map whose control points give no fit is still listed with a null transform, so its tab
    // exists and PhotoReplay shows the "not calibrated" message instead of a track.
    val maps = resort?.let { r ->
        db.maps().forResort(r.id).map { m ->
            val fit = Georeferencer.fit(
                ControlPointsJson.decode(m.controlPoints),
                GeorefMethod.valueOf(m.method),
            )
            GeoMap(m, fit?.transform)
        }
    } ?: emptyList()
    // Keyed by segment index, with entries only for segments PisteMatcher matched. Runs get a
    // difficulty label and other segment types get the lift label. The matched line's own name is
    // appended after " · " when it has one.
    val names = HashMap<Int, String>()
    if (osm != null) analysis.segments.forEachIndexed { i, s ->
        PisteMatcher.match(analysis.fixes, s, osm)?.let { line ->
            val label = if (s.type == SegType.RUN) PisteStyle.difficultyLabel(line.difficulty)
            else PisteStyle.liftLabel(line.aerialway)
            names[i] = label + (line.label?.let { " · $it" } ?: "")
        }
    }
    // The colour scheme is chosen from the resort's country code, which is null when no resort was
    // found.
    DayData(analysis, ids, resort, osm, PisteStyle.schemeFor(resort?.countryCode), maps, names)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayDetailScreen(nav: NavController, epochDay: Long) {
    val date = remember(epochDay) { LocalDate.ofEpochDay(epochDay) }
    val scope = rememberCoroutineScope()
    val live by TrackingState.live.collectAsState()
    // 递增即重新装载这一天的数据
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Restarts loadDay whenever epochDay or reload changes.
    val dataState = produceState<DayData?>(null, epochDay, reload) {
        value = loadDay(date)
    }
    val data by dataState
    // Together with data, this decides between spinner and message. It turns true when data
    // arrives or after the 4 s fallback, whichever comes first, so an empty day stops spinning.
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(data) { if (data != null) loaded = true }
    LaunchedEffect(Unit) {
        // 兜底：4 秒后无论如何给出结果，不无限转圈
        delay(4_000)
        loaded = true
    }
    // Keyed on recording so the loop restarts or ends when tracking toggles. The date check runs
    // each iteration, so the refresh ends once midnight passes or when viewing any other day.
    LaunchedEffect(live.recording, epochDay) {
        // 正在录的那一天每 30 秒重载一次，新落盘的轨迹随之显示
        while (live.recording && date == LocalDate.now()) { delay(30_000); reload++ }
    }
    // Held as a state object so the top-bar actions can open the dialog.
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val context = LocalContext.current

    Scaffold(
        topBar = {
            BackTopBar(Fmt.date(date), nav) {
                // The state holders are passed, not their values, so the actions read current data
                // and can write the reload and confirm-delete flags.
                DayDetailActions(dataState, scope, context, date, reloadState, confirmDeleteState)()
            }
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // DayContent needs at least two fixes, because the slider range is 0..lastIndex. Both
            // null-after-timeout and fewer than two fixes show the message.
            when {
                data == null && !loaded -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                data == null || data!!.analysis.fixes.size < 2 ->
                    Text(L("这一天还没有足够的轨迹数据", "Not enough track data for this day yet"),
                        modifier = Modifier.align(Alignment.Center))
                else -> DayContent(nav, data!!)
            }
        }
    }

    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton({
                // Does nothing while data is null. Otherwise deletion runs in the screen's
                // coroutine scope with the day's session ids.
                val ids = data?.sessionIds ?: return@TextButton
                scope.launch { deleteSessionsAndPop(nav, ids) }
            }) { Text(L("删除", "Delete")) }
        },
        dismissButton = { TextButton({ confirmDelete = false }) { Text(L("取消", "Cancel")) } },
        title = { Text(L("删除这一天？", "Delete this day?")) },
        text = { Text(L("这一天的轨迹会被永久删除。", "The tracks of this day will be deleted permanently.")) },
    )
}

/**
 * Holds all replay UI state. The cursor is an index into fixes, and selected is a segment index or
 * -1.
 */
@Composable
private fun DayContent(nav: NavController, data: DayData) {
    val analysis = data.analysis
    val fixes = analysis.fixes
    var tab by remember { mutableIntStateOf(0) } // 0 = OSM 图，其余为照片地图
    // 进度用 fixes 下标，当前段落由它反查
    var index by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(false) }
    var speedMul by remember { mutableIntStateOf(60) }
    var selected by remember { mutableIntStateOf(-1) } // -1 = 没有选中的段落

    // Returns -1 when the cursor lies in no segment. Then seg is null and the label falls to
    // "Rest". Where two segments share a boundary index, the earlier one wins.
    val curSeg = remember(index, analysis) {
        analysis.segments.indexOfFirst { index >= it.start && index <= it.end }
    }
    // The loop runs only while playing is true. Toggling play cancels and restarts it.
    LaunchedEffect(playing) {
        if (!playing) return@LaunchedEffect
        // Pressing play at the last fix rewinds to the start.
        if (index >= fixes.lastIndex) index = 0
        // 模拟时间每帧推进 speedMul × 40ms，游标跳到时间不超过它的最后一个点
        var simT = fixes[index].t.toDouble()
        var i = index
        // Each 40 ms frame advances simulated time by speedMul × 40 ms. At 60x that is 2400 ms per
        // frame, so a one-per-second track moves about two or three fixes per frame. The loop ends
        // at the last fix and clears playing.
        while (playing && index < fixes.lastIndex) {
            delay(40)
            // 游标被外部改动（拖动滑块等）后从新位置的时间继续
            if (index != i) simT = fixes[index].t.toDouble()
            simT += speedMul * 40.0 // 40ms 帧 × 倍速
            i = index
            while (i < fixes.lastIndex && fixes[i + 1].t <= simT) i++
            // 下一点还在 20 秒以后（数据断档）：直接跳过去，别卡住
            if (i == index && i < fixes.lastIndex && fixes[i + 1].t - simT > 20_000.0) simT = fixes[i + 1].t.toDouble()
            index = i
        }
        playing = false
    }

    // Built once per analysis, for run segments only, keyed by segment index.
    val chunks = remember(analysis) {
        analysis.segments.withIndex()
            .filter { it.value.type == SegType.RUN }
            .associate { it.index to SpeedPalette.chunks(analysis, it.value) }
    }
    val dayAlt = remember(analysis) { Profile.samples(analysis) }
    val maxDeg = remember(analysis) { DayExtra.maxSlopeDeg(analysis) }
    // OSM 图上的轨迹：缆车单色，滑行段按速度分段着色，选中的段加粗高亮
    val trackLines = remember(selected, analysis) {
        val lines = ArrayList<MapLine>()
        analysis.segments.forEachIndexed { i, s ->
            if (s.type == SegType.IDLE) return@forEachIndexed
            val sel = i == selected
            if (s.type == SegType.LIFT) {
                val (la, lo) = decimate(analysis, s.start, s.end)
                lines.add(MapLine(la, lo, if (sel) SELECT_COLOR else LIFT_COLOR,
                    if (sel) 5f else 2.5f, !sel))
            } else {
                if (sel) { val (la, lo) = decimate(analysis, s.start, s.end); lines.add(MapLine(la, lo, SELECT_COLOR, 10f)) }
                lines.addAll(chunks[i] ?: emptyList())
            }
        }
        lines
    }
    // 整天轨迹的点，用于地图打开时自适应到这一天的范围
    val fitPoints = remember(analysis) { fixes.map { it.lat to it.lon } }
    // The index is clamped as well, so a cursor value outside 0..lastIndex cannot throw here.
    val cur = fixes[index.coerceIn(0, fixes.lastIndex)]
    val ds = analysis.stats

    Column(Modifier.fillMaxSize()) {
        // 滑雪日记入口（未解锁时显示锁图标）
        val promoUnlocked = Api.hasDiaryPack
        Row(Modifier.fillMaxWidth().background(Color(0xFF121A26))
            .clickable { nav.navigate(Routes.diary(Days.of(fixes.first().t).toEpochDay())) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(if (promoUnlocked) Icons.Filled.AutoAwesome else Icons.Filled.Lock, null,
                Modifier.size(18.dp), tint = Color.White)
            Text(L("  生成小红书滑雪日记", "  Make a ski diary to share"), Modifier.weight(1f), color = Color.White,
                fontWeight = FontWeight.Bold)
            Text(L("图片 + 文案 ›", "images + caption ›"), color = Color.White,
                style = MaterialTheme.typography.labelMedium)
        }

        // Tab i > 0 maps to data.maps[i - 1]. The tab row is hidden when there are no photo maps.
        val tabNames = listOf(L("OSM 地图", "OSM map")) + data.maps.map { it.map.title }
        if (tabNames.size > 1) {
            ScrollableTabRow(tab, edgePadding = 8.dp) {
                tabNames.forEachIndexed { i, name ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(name) })
                }
            }
        }

        /** 信息板是否展开 */
        var panelOpen by remember { mutableStateOf(false) }

        // 地图占满剩余空间，信息板贴底，可展开
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The bottom panel takes 62% of the available height when open and 26% when closed.
            val mapH = maxHeight * (if (panelOpen) 0.62f else 0.26f)
            Box(Modifier.fillMaxSize()) {
                // getOrNull sends a tab index that no longer matches a map, for example after a
                // reload, back to the OSM view.
                if (tab == 0 || data.maps.getOrNull(tab - 1) == null) {
                    val overlay = rememberPackOverlay(data.resort?.id)
                    val ctx = LocalContext.current
                    // Reset to null whenever the pack slug changes, then filled asynchronously.
                    var packLines by remember(overlay.slug) { mutableStateOf<PackLines?>(null) }
                    LaunchedEffect(overlay.slug) { packLines = loadPackLines(overlay, ctx) }
                    val bboxPano = overlay.bbox
                    val panoVersions by PanoStore.version.collectAsState()
                    // Recomputed when PanoStore's version for this slug changes. The bbox is read
                    // as [minLon, minLat, maxLon, maxLat]. With 1000 fixes, 900 inside passes (0.9
                    // ≥ 0.9) and 899 falls back to OSM.
                    val panoReady = remember(overlay.slug, bboxPano, panoVersions[overlay.slug], fixes) {
                        val s = overlay.slug
                        s != null && bboxPano != null && fixes.isNotEmpty() &&
                            PanoStore.has(ctx, s) &&
                            // 至少 90% 的点落在全景图范围内才用全景图
                            fixes.count { it.lat >= bboxPano[1] && it.lat <= bboxPano[3] &&
                                    it.lon >= bboxPano[0] && it.lon <= bboxPano[2] }.toDouble() / fixes.size >= 0.9
                    }
                    if (panoReady) {
                        // Weights are speeds × 3.6, the same km/h conversion the legend and info
                        // line use.
                        PanoMapView(
                            Modifier.fillMaxSize(), overlay.slug!!, packLines, fixes.map { it.lat to it.lon }, null,
                            weights = fixes.map { (it.speed * 3.6).toFloat() },
                        )
                    } else {
                        OsmMapView(
                            Modifier.fillMaxSize(), data.osm, data.scheme, trackLines,
                            start = cur.lat to cur.lon,
                            fitPoints = fitPoints,
                            pack = overlay.png, packBounds = overlay.bbox, packLines = packLines,
                            centerOffsetFraction = 0.16f)
                    }
                    // The legend is scaled to the day's top speed in km/h.
                    SpeedLegend(ds.maxSpeed * 3.6, Modifier.align(Alignment.TopStart).padding(8.dp))
                    // The tip appears only when there is neither OSM data nor a pack image. Its
                    // wording depends on whether a resort was found.
                    if (data.osm == null && overlay.png == null) {
                        // 提示对症：还没有雪场 vs 已有雪场但没下载 OSM 数据
                        val tip = if (data.resort == null) L("提示：在“雪场与地图”里添加这个雪场，可以下载 OSM 雪道并识别雪道名称",
                            "Tip: add this resort under Resorts to download OSM pistes and recognise piste names")
                        else L("提示：在雪场页面下载 OSM 数据后可显示雪道和缆车",
                            "Tip: download OSM data on the resort page to show pistes and lifts")
                        Text(tip,
                            Modifier.align(Alignment.BottomStart).padding(8.dp)
                                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                                .padding(6.dp),
                            style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    PhotoReplay(nav, data.maps[tab - 1], analysis, selected, index)
                }
            }

            // The panel overlays the bottom of the map box rather than shrinking it.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                    .height(mapH)
                    .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .background(MaterialTheme.colorScheme.surface),
            ) {
                // 把手条：点按展开/收起信息板
                Box(Modifier.fillMaxWidth().height(28.dp).clickable { panelOpen = !panelOpen },
                    contentAlignment = Alignment.Center) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(44.dp, 5.dp).clip(RoundedCornerShape(3.dp))
                            .background(Color(0x40000000)))
                        Icon(if (panelOpen) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                            L(if (panelOpen) "收起" else "展开", if (panelOpen) "Collapse" else "Expand"),
                            Modifier.size(18.dp).padding(start = 6.dp), tint = Color(0x88000000))
                    }
                }

                Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton({ playing = !playing }) {
                            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                if (playing) L("暂停", "Pause") else L("播放", "Play"))
                        }
                        // Dragging truncates the float to an index and does not stop playback. The
                        // loop picks up the new position.
                        Slider(value = index.toFloat(),
                            onValueChange = { index = it.toInt() },
                            valueRange = 0f..fixes.lastIndex.toFloat(),
                            modifier = Modifier.weight(1f))
                        // Cycles 10→30→60→120→300→10. A value not in the list gives indexOf −1, so
                        // it resets to 10.
                        TextButton({
                            val opts = listOf(10, 30, 60, 120, 300)
                            speedMul = opts[(opts.indexOf(speedMul) + 1) % opts.size]
                        }) { Text("${speedMul}x") }
                    }

                    val seg = analysis.segments.getOrNull(curSeg)
                    val segLabel = when (seg?.type) {
                        SegType.RUN -> {
                            // Counts runs up to and including the current segment. For RUN, LIFT,
                            // RUN with curSeg 2, this reads "Run 2".
                            val n = analysis.segments.take(curSeg + 1).count { it.type == SegType.RUN }
                            L("第 $n 趟滑行", "Run $n") + (data.names[curSeg]?.let { " · $it" } ?: "")
                        }
                        SegType.LIFT -> data.names[curSeg] ?: L("缆车", "Lift")
                        else -> L("休息", "Rest")
                    }
                    // speed and smoothAlt are indexed in parallel with fixes, so they use the same
                    // clamped cursor.
                    val k = index.coerceIn(0, fixes.lastIndex)
                    Text(
                        L("${Fmt.time(cur.t)}  ·  ${Fmt.kmh(analysis.speed[k])} km/h  ·  海拔 ${Fmt.m(analysis.smoothAlt[k])}  ·  $segLabel",
                            "${Fmt.time(cur.t)}  ·  ${Fmt.kmh(analysis.speed[k])} km/h  ·  alt ${Fmt.m(analysis.smoothAlt[k])}  ·  $segLabel"),
                        Modifier.padding(bottom = 4.dp), maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Tapping the profile pauses playback and moves the cursor to the fix index the
                // callback reports.
                ElevationProfile(dayAlt, ds.minAlt, ds.maxAlt, cur.t,
                    Modifier.fillMaxWidth().height(66.dp).padding(horizontal = 12.dp, vertical = 4.dp)) { i ->
                    playing = false; index = i
                }

                // Idle segments are dropped, but each row keeps its original segment index, so
                // names, selection and list keys stay aligned with analysis.segments.
                val rows = remember(analysis) {
                    analysis.segments.withIndex().filter { it.value.type != SegType.IDLE }
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    item { DaySummary(ds, maxDeg, data) }
                    // Selecting a row also pauses playback and jumps the cursor to the segment's
                    // first fix, so the map and info line follow.
                    itemsIndexed(rows, key = { _, row -> row.index }) { _, row ->
                        SegmentRow(analysis, row.value, data.names[row.index], row.index == selected) {
                            selected = row.index
                            playing = false
                            index = row.value.start
                        }
                    }
                }
            }
        }
    }
}

/** 在已配准的照片地图上回放轨迹；游标是当前播放位置。 */
@Composable
private fun PhotoReplay(nav: NavController, map: GeoMap, analysis: Analysis,
    selected: Int, index: Int) {
    // The bitmap is reloaded off the main thread whenever the image path changes, and stays null
    // until it arrives.
    val bmp by produceState<ImageBitmap?>(
        null, map.map.imagePath,
    ) { value = withContext(Dispatchers.IO) { loadMapBitmap(map) } }
    val tf = map.transform
    // Without a transform, nothing can be projected, so the screen shows the calibration message
    // and returns before building lines.
    if (tf == null) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(L("这张地图还没有配准（至少需要 3 个控制点）",
                "This map is not calibrated yet (needs at least 3 control points)"))
    }; return }

    // For each non-idle segment, decimated points are projected into image pixels as flat x,y
    // pairs. A point that fails to project ends the current piece, so one segment can yield
    // several lines.
    val lines = remember(selected, analysis, map) {
        val out = ArrayList<PhotoLine>()
        analysis.segments.forEachIndexed { i, s ->
            if (s.type == SegType.IDLE) return@forEachIndexed
            val (la, lo) = decimate(analysis, s.start, s.end)
            val px = ArrayList<Float>()
            for (k in la.indices) {
                val p = tf.project(la[k], lo[k])
                if (p == null) { emitPhotoLine(px, i, selected, out, s); continue }
                px.add(p[0].toFloat()); px.add(p[1].toFloat())
            }
            emitPhotoLine(px, i, selected, out, s)
        }
        out
    }
    val fix = analysis.fixes[index.coerceIn(0, analysis.fixes.lastIndex)]
    // The cursor marker appears only when the current fix projects onto the image.
    val markers = tf.project(fix.lat, fix.lon)?.let {
        listOf(PhotoMarker(it[0].toFloat(), it[1].toFloat(), Color(SELECT_COLOR), null, 8f))
    } ?: emptyList()

    val b = bmp
    if (b == null) Box(Modifier.fillMaxSize()) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
    else PhotoMapCanvas(b, Modifier.fillMaxSize(), lines, markers)
}

/**
 * A piece needs at least two points, i.e. four floats, to become a line. Shorter pieces are
 * dropped. px is always cleared so the next piece starts empty. Selected beats type for colour and
 * width.
 */
private fun emitPhotoLine(px: ArrayList<Float>, i: Int, selected: Int, out: ArrayList<PhotoLine>, s: Segment) {
    if (px.size >= 4) {
        val sel = i == selected
        out.add(PhotoLine(px.toFloatArray(),
            Color(if (sel) SELECT_COLOR else if (s.type == SegType.RUN) RUN_COLOR else LIFT_COLOR),
            if (sel) 6f else if (s.type == SegType.RUN) 4f else 2.5f,
            s.type == SegType.LIFT && !sel))
    }
    px.clear()
}

/** 抽稀到相邻点至少相隔 4 米，首尾点保留。 */
private fun decimate(a: Analysis, start: Int, end: Int): Pair<DoubleArray, DoubleArray> {
    val la = ArrayList<Double>(); val lo = ArrayList<Double>()
    // An empty or reversed range gives two empty arrays.
    if (start > end) return la.toDoubleArray() to lo.toDoubleArray()
    var lastLa = Double.NaN; var lastLo = Double.NaN
    for (j in start..end) {
        val f = a.fixes[j]
        // Distance is measured from the last kept point, not the previous fix. With fixes at 0, 2,
        // 3, 5, 7 m and the end at 8 m, the result keeps 0, 5 and 8.
        if (j != start && j != end && !lastLa.isNaN() &&
            GeoMath.distance(lastLa, lastLo, f.lat, f.lon) < 4.0) continue
        la.add(f.lat); lo.add(f.lon); lastLa = f.lat; lastLo = f.lon
    }
    return la.toDoubleArray() to lo.toDoubleArray()
}
