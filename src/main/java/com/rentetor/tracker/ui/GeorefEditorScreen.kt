/*
 * Runs a Compose editor where the user pairs spots on a trail-map photo with geographic
 * coordinates, plus a paged tutorial dialog. GeorefEditorScreen loads a stored map record with its
 * control points, method and resort, and keeps the points in a state list. Each recomposition
 * copies that list into a snapshot, which keys the save effect, the transform fit by Georeferencer
 * and the marker list. A tap on the photo either selects an existing point or places a pending
 * marker; the OSM picker, the device location or typed coordinates then turn that marker into a
 * control point, and the fitted transform projects OSM lines onto the photo as an overlay.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.PisteMap
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.geo.ControlPoint
import com.rentetor.tracker.geo.GeorefMethod
import com.rentetor.tracker.geo.GeorefResult
import com.rentetor.tracker.geo.Georeferencer
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmKind
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.util.ControlPointsJson
import com.rentetor.tracker.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.hypot
import kotlin.math.max

/**
 * Georeference editor: tap the photo to mark a point, then set where it really is (map pick /
 * GPS / manual). The fitted transform projects OSM piste lines over the photo as a live preview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GeorefEditorScreen(nav: NavController, mapId: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The database handle comes from the application object; the load effect, the save effect and
    // the OSM download all go through it.
    val db = SkiApp.db

    var map by remember { mutableStateOf<PisteMap?>(null) }
    var resort by remember { mutableStateOf<Resort?>(null) }
    var osm by remember { mutableStateOf<OsmData?>(null) }
    // The points live in a snapshot-state list, so adding, deleting or clearing recomposes the
    // screen. Those changes reach the effects and the `remember` blocks only through `snapshot`
    // below, not through this list.
    val points = remember { mutableStateListOf<ControlPoint>() }
    // AUTO is the starting value until the load effect replaces it with the stored method.
    var method by remember { mutableStateOf(GeorefMethod.AUTO) }
    // Set only after every field is restored from the database. The tutorial effect and the save
    // effect both wait for it, so neither acts on a half-loaded screen.
    var loaded by remember { mutableStateOf(false) }

    // Point waiting for a geographic position: image coordinates of the "?" marker.
    var pending by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    // The selection index is kept as its own MutableIntState rather than only as a delegated var,
    // because the object itself is handed to `indexedItemContent`, so list rows can read and
    // change it. A value of -1 means nothing is selected.
    val selectedState = remember { mutableIntStateOf(-1) }
    // A delegated view of `selectedState`, so tap handling and markers read and write the same
    // value the list rows use.
    var selected by selectedState
    var showPicker by remember { mutableStateOf(false) }
    var locating by remember { mutableStateOf(false) }
    var showManual by remember { mutableStateOf(false) }
    var overlayOsm by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    var downloadingOsm by remember { mutableStateOf(false) }

    // Attaches the pending photo point to a geographic position.
    fun addPoint(lat: Double, lon: Double) {
        // With nothing pending this returns without adding anything, so a stray confirm from the
        // picker or the manual dialog cannot create a point.
        val (ix, iy) = pending ?: return
        // Photo coordinates are stored as doubles next to the latitude and longitude; a new point
        // is appended, so it becomes the last numbered marker.
        points.add(ControlPoint(ix.toDouble(), iy.toDouble(), lat, lon))
        pending = null
        // Clears any earlier status text, such as a location message, once a point has been
        // placed.
        message = null
    }

    // First-time tutorial.
    LaunchedEffect(loaded) {
        if (!loaded) return@LaunchedEffect
        // The flag is read and written in the same preferences store. It is set at once, so the
        // tutorial opens at most once even if it is dismissed straight away.
        val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        // The tutorial opens automatically only on a map that has no control points yet; a map
        // that was already calibrated skips it.
        if (points.isEmpty() && !prefs.getBoolean("georef_help_shown", false)) {
            showHelp = true
            prefs.edit().putBoolean("georef_help_shown", true).apply()
        }
    }

    LaunchedEffect(mapId) {
        // If no record exists for `mapId`, the effect stops here. `loaded` then stays false, so
        // nothing is ever saved and the photo spinner stays on.
        val m = db.maps().get(mapId) ?: return@LaunchedEffect
        map = m
        // The list is cleared before decoding, so a change of `mapId` replaces the points instead
        // of adding to the previous map's points.
        points.clear()
        points += ControlPointsJson.decode(m.controlPoints)
        // A stored method name that no longer matches a GeorefMethod entry falls back to AUTO
        // instead of throwing.
        method = runCatching { GeorefMethod.valueOf(m.method) }.getOrDefault(GeorefMethod.AUTO)
        resort = db.resorts().get(m.resortId)
        // OSM data is loaded after the resort, since the resort is what `OsmRepository.load`
        // receives.
        osm = OsmRepository.load(resort)
        loaded = true
    }

    // Keyed on the image path, so the photo is decoded once per path off the main thread. The
    // later `map = updated` in the save effect keeps the same path and does not reload it.
    val bitmap by produceState<ImageBitmap?>(null, map?.imagePath) {
        val path = map?.imagePath ?: return@produceState
        value = withContext(Dispatchers.IO) { loadGeorefBitmap(path) }
    }

    // The copy gives the effect and `remember` keys a fresh, content-compared list. A new list
    // with the same points is equal to the old one, so re-fitting and saving happen only when the
    // points really change.
    val snapshot = points.toList()

    // Persist silently once loaded; only writes when something actually changed.
    LaunchedEffect(snapshot, method, loaded) {
        // Both guards are needed: `map` is set before the points are decoded, so without `loaded`
        // an empty snapshot could overwrite the stored points during loading.
        val current = map ?: return@LaunchedEffect
        if (!loaded) return@LaunchedEffect
        val updated = current.copy(
            controlPoints = ControlPointsJson.encode(snapshot),
            method = method.name,
        )
        // The data-class comparison skips the write when nothing changed, for example right after
        // loading, when the encoded points and method equal the stored ones.
        if (updated != current) {
            withContext(Dispatchers.IO) { db.maps().update(updated) }
            // Updating `map` keeps the next comparison against what was just written. `map` is not
            // a key of this effect, so the update does not restart it.
            map = updated
        }
    }

    // A null result means no transform could be fitted. The status row then shows the "at least 3
    // control points" text, and the overlay stays empty.
    val result: GeorefResult? = remember(snapshot, method) { Georeferencer.fit(snapshot, method) }

    // All OSM lines projected onto the photo.
    val osmLines = remember(result, osm, overlayOsm) {
        // Copies are taken into locals so the null checks smart-cast; the overlay is empty
        // whenever there is no transform, no OSM data or the switch is off.
        val t = result?.transform
        val data = osm
        if (t == null || data == null || !overlayOsm) emptyList() else {
            // The colour scheme is chosen from the resort's country code; a missing resort passes
            // null.
            val scheme = PisteStyle.schemeFor(resort?.countryCode)
            data.lines.mapNotNull { line ->
                val pts = ArrayList<Float>()
                for (i in line.lats.indices) {
                    // Nodes that the transform cannot project are skipped, and the remaining ones
                    // are joined in their original order.
                    val ip = t.project(line.lats[i], line.lons[i]) ?: continue
                    // Points are flattened as x, y pairs of photo coordinates, so a line with n
                    // projected nodes gives 2n floats.
                    pts += ip[0].toFloat(); pts += ip[1].toFloat()
                }
                // Fewer than four floats means fewer than two projected nodes, which cannot form a
                // segment, so the line is dropped. For example, a three-node lift with two
                // unprojectable nodes yields two floats and is skipped.
                if (pts.size < 4) null else PhotoLine(
                    pts = pts.toFloatArray(),
                    color = PisteStyle.colorFor(line, scheme).let { Color(it).copy(alpha = 0.85f) },
                    widthDp = if (line.kind == OsmKind.LIFT) 2f else 3f,
                    dashed = line.kind == OsmKind.LIFT,
                )
            }
        }
    }

    // Markers use the same 0-based index as the list, shown 1-based. The selected point is drawn
    // red and the others blue; the pending "?" marker is added last.
    val markers = remember(snapshot, pending, selected) {
        buildList {
            snapshot.forEachIndexed { i, cp ->
                add(
                    PhotoMarker(
                        cp.x.toFloat(), cp.y.toFloat(),
                        if (i == selected) Color(0xFFD32F2F) else Color(0xFF1565C0),
                        "${i + 1}",
                        10f,
                    )
                )
            }
            // The pending marker is orange and labelled "?", so it stays distinct from the
            // numbered points.
            pending?.let { (px, py) ->
                add(PhotoMarker(px, py, Color(0xFFE8650F), "?", 10f))
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L("校准地图", "Calibrate map")) },
                navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = { showHelp = true }) {
                        Icon(Icons.Default.HelpOutline, L("帮助", "Help"))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Photo takes the top; editor controls below.
            Box(
                Modifier.weight(1f).fillMaxWidth().background(Color(0xFF20262C)),
                contentAlignment = Alignment.TopStart,
            ) {
                // A local copy lets the tap handler use a non-null bitmap for its bounds and
                // tolerance.
                val bmp = bitmap
                if (bmp == null) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    PhotoMapCanvas(
                        bitmap = bmp,
                        modifier = Modifier.fillMaxSize(),
                        lines = osmLines,
                        markers = markers,
                        onTap = { ix, iy ->
                            // Taps outside the photo are ignored.
                            if (!(ix < 0f || iy < 0f || ix > bmp.width || iy > bmp.height)) {
                                // Tap near an existing point → select it instead of adding, unless a point is pending.
                                val tolerance = max(bmp.width, bmp.height) * 0.015f
                                // The hit test takes the first point within the tolerance. For a
                                // 4000×3000 photo the tolerance is 4000 × 0.015 = 60 image pixels,
                                // whatever the zoom level.
                                val hit = snapshot.indexOfFirst { cp ->
                                    hypot(cp.x - ix, cp.y - iy) < tolerance
                                }
                                if (hit >= 0 && pending == null) {
                                    // Tapping the already selected point deselects it; tapping a
                                    // different one moves the selection.
                                    selected = if (selected == hit) -1 else hit
                                } else {
                                    // Otherwise the tap places the pending marker, or moves it if
                                    // one exists. While a point is pending, even a tap on an
                                    // existing point only moves the marker.
                                    pending = ix to iy
                                    selected = -1
                                }
                            }
                        },
                    )
                }
                // Status hint as an overlay on the photo.
                val hint = when {
                    pending != null -> L(
                        "已标记“?”点，请在下方设置它的真实位置",
                        "Point “?” marked. Set its real location below",
                    )
                    // The count comes from the live list. With one point, 3 − 1 gives "2 more
                    // points needed".
                    points.size < 3 -> L(
                        "还需 ${3 - points.size} 个点：在照片上点一个缆车站（双指缩放、双击放大）。不会操作？点右上角 ?",
                        "${3 - points.size} more points needed: tap a lift station on the photo (pinch or double-tap to zoom). Need help? Tap ? at the top right",
                    )
                    else -> L(
                        "可以继续加点提高精度，点 ① ② 等编号可选中",
                        "Add more points for better accuracy; tap ① ② etc. to select one",
                    )
                }
                Text(
                    hint,
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                        .background(Color(0x99000000)).padding(6.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Controls panel below the photo.
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While a point is pending, the panel shows only the ways to place it; the method
                // chips and the OSM controls return once it is placed or cancelled.
                if (pending != null) {
                    Text(
                        L("这个点在现实中的位置：", "Where this point is in reality:"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Each choice on one line (never wrapped), and reachable when cramped.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Button(onClick = { showPicker = true }) {
                            Text(L("从 OSM 地图选", "Pick on OSM map"))
                        }
                        // Disabled while `locating` is true, and the trailing lambda passed to
                        // `locateAndAdd` resets it.
                        OutlinedButton(onClick = {
                            locating = true
                            scope.launch {
                                // `pending` is read when the fix arrives: a cancelled marker gets
                                // no point, a moved one gets it where it now is. The callbacks clear
                                // the pending point, report a message, and always end the spinner
                                // through the trailing lambda.
                                locateAndAdd(
                                    context, points, { pending }, setPending = { pending = null },
                                    setMessage = { message = it },
                                ) { locating = false }
                            }
                        }, enabled = !locating) {
                            // The spinner replaces the label while a location is being obtained;
                            // the button is off meanwhile, so one request runs at a time.
                            if (locating) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            else Text(L("我就站在这里", "I'm standing here"))
                        }
                        OutlinedButton(onClick = { showManual = true }) { Text(L("输入坐标", "Enter coordinates")) }
                        // Cancel drops only the pending marker; existing points and the selection
                        // are not touched.
                        TextButton(onClick = { pending = null }) { Text(L("取消", "Cancel")) }
                    }
                } else {
                    // Method chips on one line (scrollable).
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // AUTO stays enabled even with no points; every other method needs at
                        // least its `minPoints` control points before it can be chosen.
                        GeorefMethod.entries.forEach { m ->
                            FilterChip(
                                selected = method == m,
                                onClick = { method = m },
                                label = { Text(m.label) },
                                enabled = m == GeorefMethod.AUTO || points.size >= m.minPoints,
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            result?.let {
                                // The label is cut at its first bracket, so only the part before
                                // it is shown. The RMS error is truncated to whole pixels, and a
                                // note is added for TPS, whose error is a leave-one-out figure.
                                L(
                                    "当前：${it.method.label.substringBefore("（")} · 误差 ${it.rms.toInt()} px",
                                    "Current: ${it.method.label.substringBefore(" (")} · error ${it.rms.toInt()} px",
                                ) + if (it.method == GeorefMethod.TPS) L("（留一法）", " (leave-one-out)") else ""
                            } ?: L("至少需要 3 个控制点", "At least 3 control points needed"),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The overlay switch appears only once OSM data is present.
                        osm?.let {
                            Text(L("叠加 OSM 雪道", "Overlay OSM pistes"), style = MaterialTheme.typography.bodySmall)
                            Switch(
                                checked = overlayOsm, onCheckedChange = { overlayOsm = it },
                                modifier = Modifier.padding(start = 4.dp),
                            )
                        }
                    }
                    // Offered only when the resort is known but no OSM data is loaded. A
                    // successful download fills `osm`, which hides this button and shows the
                    // overlay switch.
                    if (osm == null && resort != null) {
                        FilledTonalButton(
                            onClick = {
                                downloadingOsm = true
                                scope.launch {
                                    // `downloadingOsm` is reset after `downloadOsm` returns, which
                                    // enables the button again.
                                    downloadOsm(resort, context, db, setOsm = { osm = it }, setMessage = { message = it })
                                    downloadingOsm = false
                                }
                            },
                            enabled = !downloadingOsm,
                        ) { Text(L("下载 OSM 雪道数据", "Download OSM pistes")) }
                    }
                }
                message?.let { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall) }
                // The height is capped at 180 dp, so a long list scrolls inside the panel instead
                // of squeezing the photo, which takes the remaining height.
                LazyColumn(Modifier.heightIn(max = 180.dp)) {
                    // Each row: position, residual in px (red above 80), delete.
                    items(snapshot.size, itemContent = indexedItemContent(snapshot, result, selectedState, points))
                }
            }
        }
    }

    if (showHelp) {
        // The same dialog serves both the automatic first-run tutorial and the help button in the
        // top bar.
        GeorefHelpDialog(onDismiss = { showHelp = false })
    }

    if (showPicker) {
        // The picker is centred on the resort's coordinates when a resort is known, and null is
        // passed otherwise.
        OsmPickerDialog(
            center = resort?.let { it.lat to it.lon },
            data = osm,
            scheme = PisteStyle.schemeFor(resort?.countryCode),
            title = L("照片上“?”点在哪里？", "Where is the “?” point?"),
            onDismiss = { showPicker = false },
            onPick = { lat, lon, _ ->
                addPoint(lat, lon)
                showPicker = false
            },
        )
    }

    if (showManual) {
        // These fields are remembered inside the `showManual` branch, so they leave composition
        // when the dialog closes and start empty each time it reopens.
        var lat by remember { mutableStateOf("") }
        var lon by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManual = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        addPoint(lat.toDouble(), lon.toDouble())
                        showManual = false
                    },
                    enabled = lat.toDoubleOrNull() != null && lon.toDoubleOrNull() != null,
                ) { Text(L("确定", "OK")) }
            },
            dismissButton = { TextButton({ showManual = false }) { Text(L("取消", "Cancel")) } },
            title = { Text(L("输入坐标", "Enter coordinates")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(lat, { lat = it }, label = { Text("纬度（北纬为正 / Latitude +N）") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                    OutlinedTextField(lon, { lon = it }, label = { Text("经度（东经为正 / Longitude +E）") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                }
            },
        )
    }
}

/**
 * Eight tutorial pages, each a title and a body, shown one at a time in order by GeorefHelpDialog.
 * A page's body is built by joining several bilingual pieces.
 */
private val helpSteps = listOf(
    HelpStep(
        L("什么是控制点", "What are control points?"),
        L("导览图只是一张图片，App 不知道图上每个位置在地球上的哪里。\n\n", "A trail map is just a picture; the app doesn't know where each spot on it is on Earth.\n\n") +
            L("“控制点”就是告诉 App：照片上的这一点 = 现实中的这个坐标。\n\n", "A control point tells the app: this spot on the photo = this coordinate in reality.\n\n") +
            L("• 至少 3 个，建议 6～10 个\n• 尽量分散：山顶、山脚、左边、右边都要有\n", "• At least 3, ideally 6–10\n• Spread them out: summit, base, left and right\n") +
            L("• 最好选缆车上站 / 下站、雪道交汇处、山顶餐厅等好认的位置", "• Choose easy-to-recognise places: top/bottom lift stations, piste junctions, summit restaurants"),
    ),
    HelpStep(
        L("第 1 步：在照片上找到位置", "Step 1: Find the spot on the photo"),
        L("• 双指捏合缩放（模拟器里按住 Ctrl 拖动），或双击放大\n• 单指拖动平移\n\n", "• Pinch to zoom (Ctrl + drag in the emulator) or double-tap\n• Drag with one finger to pan\n\n") +
            L("找到一个缆车站，放大到能准确对准它。", "Find a lift station and zoom in until you can tap it precisely."),
    ),
    HelpStep(
        L("第 2 步：点一下照片", "Step 2: Tap the photo"),
        L("在缆车站上点一下，照片上会出现橙色的 “?” 标记，下面出现三个按钮。\n\n", "Tap the lift station. An orange “?” appears on the photo and three buttons appear below.\n\n") +
            L("点歪了没关系，点“取消”重新点即可。", "Missed? Tap Cancel and try again."),
    ),
    HelpStep(
        L("第 3 步：告诉 App 它在现实中的位置", "Step 3: Tell the app where it really is"),
        L("三种方式任选一种：\n\n", "Any one of three ways:\n\n") +
            L("① OSM 地图点选（最常用）\n地图上彩色线是雪道、虚线是缆车，深色小圆点是缆车站。点同一个缆车站，点在 40 米内会自动吸附到站点，下方显示“已吸附到：xxx”，再点“确定”。\n\n", "① Pick on OSM map (most common)\nColoured lines are pistes, dashed lines are lifts, dark dots are lift stations. Tap the same station; within 40 m it snaps to the station and shows “Snapped to: xxx”. Then tap OK.\n\n") +
            L("② 我就站在这里\n人正站在这个位置（比如在缆车下站拍的导览图）时，直接用手机 GPS。\n\n", "② I'm standing here\nIf you are standing at that spot (e.g. you photographed the map at the bottom station), use the phone's GPS.\n\n") +
            L("③ 输入坐标\n已知经纬度时手动输入。", "③ Enter coordinates\nType them in if you know the latitude and longitude."),
    ),
    HelpStep(
        L("第 4 步：重复，直到 3 个以上", "Step 4: Repeat until you have 3 or more"),
        L("每加一个点，照片上会出现蓝色编号 ①②③…，下方列表显示它的坐标。\n\n", "Each point gets a blue number ①②③… on the photo, and its coordinates appear in the list below.\n\n") +
            L("重复第 1～3 步。点列表中的某一项可以选中它（照片上变红），点垃圾桶删除。", "Repeat steps 1–3. Tap an item in the list to select it (it turns red on the photo); tap the bin to delete it."),
    ),
    HelpStep(
        L("第 5 步：检查是否对齐", "Step 5: Check the alignment"),
        L("满 3 个点后会自动配准。打开 “叠加 OSM 雪道”：\n\n", "With 3 points it calibrates automatically. Turn on “Overlay OSM pistes”:\n\n") +
            L("• 半透明的彩色线 = OSM 里真实的雪道，被“变形”到照片上\n", "• The translucent coloured lines are real OSM pistes, warped onto the photo\n") +
            L("• 它们和图上画的雪道重合得越好，配准越准\n\n", "• The better they match the pistes drawn on the map, the better the calibration\n\n") +
            L("列表里每个点会显示误差（像素）。红色 = 误差偏大，可能对错了位置，删掉重标。", "Each point in the list shows its error in pixels. Red means a large error, probably the wrong spot; delete it and mark it again."),
    ),
    HelpStep(
        L("关于配准方式", "About calibration methods"),
        L("一般保持“自动”即可：\n\n• 3 个点：仿射（适合俯视的平面图）\n• 4～5 个点：透视（适合斜着拍的照片）\n", "Usually leave it on Auto:\n\n• 3 points: affine (for top-down maps)\n• 4–5 points: perspective (for photos taken at an angle)\n") +
            L("• 6 个以上：薄板样条（最适合手绘全景导览图，能贴合弯曲变形）\n\n", "• 6 or more: thin-plate spline (best for hand-drawn panoramic maps; follows curved distortion)\n\n") +
            L("导览图越“艺术化”，需要的点越多；局部对不齐，就在那一块多加一个点。", "The more artistic the map, the more points it needs. If one area is off, add a point there."),
    ),
    HelpStep(
        L("完成", "Done"),
        L("所有修改会自动保存，点右上角“完成”即可。\n\n", "Changes are saved automatically; just tap Done at the top right.\n\n") +
            L("之后在首页点开某一天 → 顶部选择这张地图的标签，滑行轨迹就会画在这张照片上回放。\n\n", "Then open a day from the home screen and choose this map's tab at the top to replay your tracks on this photo.\n\n") +
            L("随时可以点右上角 ? 再看这份说明。", "Tap ? at the top right any time to see this guide again."),
    ),
)

/**
 * Pages through helpSteps with Next and Back, ending with Done. `step` is remembered inside this
 * dialog, so it restarts at the first page every time the dialog is shown again. Both Done and
 * Close call the same dismiss callback.
 */
@Composable
fun GeorefHelpDialog(onDismiss: () -> Unit) {
    var step by remember { mutableIntStateOf(0) }
    // `step` stays between 0 and `lastIndex`, because Next appears only before the last page and
    // Back only after the first.
    val s = helpSteps[step]
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (step < helpSteps.lastIndex) {
                TextButton({ step++ }) { Text(L("下一步", "Next")) }
            } else {
                TextButton(onDismiss) { Text(L("完成", "Done")) }
            }
        },
        dismissButton = {
            Row {
                if (step > 0) TextButton({ step-- }) { Text(L("上一步", "Back")) }
                TextButton(onDismiss) { Text(L("关闭", "Close")) }
            }
        },
        title = {
            Column {
                Text(
                    L("如何标控制点", "How to mark control points") + "  ${step + 1}/${helpSteps.size}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(s.title, style = MaterialTheme.typography.titleLarge)
            }
        },
        text = {
            Column(Modifier.heightIn(min = 220.dp).verticalScroll(rememberScrollState())) {
                Text(s.body, style = MaterialTheme.typography.bodyMedium)
                // Step indicator dots
                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // One dot per page; the current page is drawn larger and in the primary
                    // colour.
                    helpSteps.indices.forEach { i ->
                        Box(
                            Modifier.padding(3.dp).size(if (i == step) 10.dp else 7.dp)
                                .background(
                                    if (i == step) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outlineVariant,
                                    CircleShape,
                                )
                        )
                    }
                }
            }
        },
    )
}
