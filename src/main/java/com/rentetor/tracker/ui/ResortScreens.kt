/*
 * Two Compose screens manage a ski resort and its photographed trail maps, and a small helper
 * draws list thumbnails. ResortEditScreen observes one resort and its maps from the database and
 * copies the resort into local form state once. Its local save function writes that state back,
 * and the save button, the OSM download and the demo generators build on its result before
 * navigating. ImportMapScreen receives an image path and fills the location from a preset resort,
 * the photo's EXIF or current GPS, in that order. It offers nearby resorts to attach the map to
 * and, on save, imports the image and inserts a map row. Thumb decodes a downsampled bitmap off
 * the main thread for the map list.
 */
package com.rentetor.tracker.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.PisteMap
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.demo.DemoData
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.util.ControlPointsJson
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.ImageUtil
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.LocationHelper
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// 雪场编辑：基本信息 + OSM 雪道数据下载 + 照片地图列表
// ---------------------------------------------------------------------------
@Composable
fun ResortEditScreen(nav: NavController, resortId: Long) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = SkiApp.db
    // Both flows are remembered per resortId, so recomposition does not resubscribe. resort is
    // null until the first database emission, and for a new resort (id 0) there is nothing to
    // load.
    val resort by remember(resortId) { db.resorts().observe(resortId) }.collectAsState(initial = null)
    val maps by remember(resortId) { db.maps().observeForResort(resortId) }.collectAsState(initial = emptyList())

    var name by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("CN") }
    var lat by remember { mutableStateOf("") }
    var lon by remember { mutableStateOf("") }
    var radius by remember { mutableStateOf(3f) }
    // A new resort has nothing to copy in, so it counts as initialized from the start. An existing
    // one keeps these defaults until the effect below fills them.
    var initialized by remember { mutableStateOf(resortId == 0L) }
    var osmMessage by remember { mutableStateOf<String?>(null) }
    var confirmDeleteResort by remember { mutableStateOf(false) }
    var deleteMapTarget by remember { mutableStateOf<PisteMap?>(null) }
    var demoBusy by remember { mutableStateOf(false) }

    // Runs on every emission of resort but copies fields only once. Later database updates, such
    // as osmUpdatedAt changing after a download, therefore do not overwrite what the user has
    // typed.
    LaunchedEffect(resort) {
        if (!initialized && resort != null) {
            name = resort!!.name
            country = resort!!.countryCode
            lat = Fmt.coord(resort!!.lat)
            lon = Fmt.coord(resort!!.lon)
            radius = resort!!.radiusKm.toFloat()
            initialized = true
        }
    }
    // 坐标为空时尝试用当前 GPS 预填
    LaunchedEffect(Unit) {
        // Only for a new resort with location permission. The lookup may take up to 15 seconds,
        // and the blank check afterwards keeps a latitude the user typed in the meantime.
        if (resortId == 0L && LocationHelper.hasPermission(ctx)) {
            LocationHelper.current(ctx, timeoutMillis = 15_000)?.let { loc ->
                if (lat.isBlank()) { lat = Fmt.coord(loc.latitude); lon = Fmt.coord(loc.longitude) }
            }
        }
    }

    // Keyed on osmUpdatedAt, so the data is loaded again whenever a download updates the stored
    // resort. The value stays null until load returns.
    val osmData by produceState<OsmData?>(null, resort?.osmUpdatedAt) {
        value = OsmRepository.load(resort)
    }
    var downloadingOsm by remember { mutableStateOf(false) }
    // The photo buttons that use this picker are shown only for a stored resort. The import screen
    // therefore always gets a non-zero preset id from here.
    val photoPicker = rememberMapPhotoPicker({ file ->
        nav.navigate(Routes.importMap(file.absolutePath, resortId))
    })

    // Requires a non-blank name, a two-letter country code and latitude and longitude that both
    // parse as numbers. The radius is not checked here.
    val coordsValid = name.isNotBlank() && country.length == 2 && lat.toDoubleOrNull() != null && lon.toDoubleOrNull() != null

    // Returns null without touching the database when the form is invalid. Otherwise it returns
    // the saved resort with its real id, after passing it through
    // BuiltinResorts.attachIfAvailable.
    suspend fun save(): Resort? {
        if (!coordsValid) return null
        val saved = withContext(Dispatchers.IO) {
            // Starting from the loaded resort keeps fields this form does not edit, such as id and
            // the OSM fields, because copy carries them over. A new resort starts from zero
            // coordinates that are replaced straight away.
            val r = (resort ?: Resort(name = name, countryCode = country, lat = 0.0, lon = 0.0)).copy(
                name = name.trim(),
                countryCode = country,
                lat = lat.toDouble(),
                lon = lon.toDouble(),
                radiusKm = radius.toDouble(),
            )
            // A stored row (non-zero id) is updated in place. A new one is inserted and the
            // returned row id is copied in, so later steps such as the OSM download get an
            // identified resort.
            if (r.id != 0L) { db.resorts().update(r); r } else r.copy(id = db.resorts().insert(r))
        }
        // 保存后自动挂载内置离线数据
        return BuiltinResorts.attachIfAvailable(ctx, saved)
    }

    Scaffold(
        topBar = {
            BackTopBar(
                if (resortId == 0L) L("新建雪场", "New resort") else name.ifBlank { L("雪场", "Resort") },
                nav,
            ) {
                // Delete is offered only for a stored resort, since a new one has no row to
                // remove.
                if (resortId != 0L) {
                    TextButton(onClick = { confirmDeleteResort = true }) { Text(L("删除", "Delete")) }
                }
            }
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            @Suppress("DEPRECATION")
            OutlinedTextField(name, { name = it }, label = { Text(L("名称", "Name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            CountryField(country, { country = it }, Modifier.fillMaxWidth())

            // 定位
            LocationFields(
                lat = lat, lon = lon,
                onLatLonChange = { a, b -> lat = a; lon = b },
                countryCode = country,
                osmData = osmData,
                scheme = PisteStyle.schemeFor(country),
                onName = { if (name.isBlank()) name = it },
                onPresetPicked = { p -> name = p.name; radius = p.radiusKm.toFloat() },
            )

            // Formatted with Locale.US so the decimal separator is always a dot, for example 3.0
            // km, whatever the device locale.
            Text(L("雪场范围半径：${"%.1f".format(Locale.US, radius)} km（用于下载 OSM 数据和自动识别雪场）",
                   "Resort radius: ${"%.1f".format(Locale.US, radius)} km (used for OSM download and resort detection)"),
                style = MaterialTheme.typography.bodySmall)
            // The slider keeps its own value between 1 and 12 km as a Float, and save converts it
            // to Double for the resort row.
            Slider(value = radius, onValueChange = { radius = it }, valueRange = 1f..12f)

            Button(
                onClick = {
                    scope.launch {
                        // Navigation waits for the database write. If the form were invalid, save
                        // returns null and the screen stays open.
                        if (save() != null) nav.navigateUp()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = coordsValid,
            ) { Text(L("保存", "Save")) }

            // Weather, transport, OSM, demo and photo-map sections all need a stored resort id, so
            // they are hidden while a new resort is being created.
            if (resortId != 0L) {
                Button(
                    onClick = { nav.navigate(Routes.weather(resortId)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(L("天气", "Weather")) }
                OutlinedButton(
                    onClick = { nav.navigate(Routes.transport(resortId)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(L("交通", "Transport")) }

                HorizontalDivider()
                Text(L("OpenStreetMap 雪道数据", "OpenStreetMap piste data"), style = MaterialTheme.typography.titleMedium)
                // resort is a delegated state property and cannot be smart-cast, so it is copied
                // into a local val before its nullable osmUpdatedAt is used.
                val r = resort
                val infoText = if (r?.osmUpdatedAt != null) {
                    // osmUpdatedAt holds epoch milliseconds and is turned into a calendar date in
                    // the device's time zone for display.
                    val date = Instant.ofEpochMilli(r.osmUpdatedAt).atZone(ZoneId.systemDefault()).toLocalDate()
                    L("已下载 ${r.osmLineCount} 条雪道/缆车，更新于 ${Fmt.date(date)}",
                      "${r.osmLineCount} pistes/lifts downloaded, updated ${Fmt.date(date)}")
                } else {
                    L("尚未下载。下载后可在地图上显示雪道、缆车，并自动识别每一趟滑的是哪条雪道。",
                      "Not downloaded yet. Once downloaded, pistes and lifts show on the map and each run is matched to its piste.")
                }
                Text(infoText, style = MaterialTheme.typography.bodySmall)
                FilledTonalButton(
                    onClick = {
                        downloadingOsm = true
                        osmMessage = null
                        scope.launch {
                            // The form is saved first, so the download uses the coordinates and
                            // radius currently on screen. runCatching turns any failure into a
                            // message instead of an uncaught exception. On success the message
                            // counts the downloaded pistes and lifts. downloadingOsm is cleared on
                            // every path, and an invalid form leaves no message.
                            val saved = save()
                            if (saved != null) osmMessage = runCatching { OsmRepository.download(ctx, saved) }.fold(
                                { L("下载完成：${it.pistes.size} 条雪道，${it.lifts.size} 条缆车", "Downloaded: ${it.pistes.size} pistes, ${it.lifts.size} lifts") },
                                { L("下载失败：${it.message}（Overpass 服务繁忙时请稍后重试）", "Download failed: ${it.message} (if Overpass is busy, try again later)") })
                            downloadingOsm = false
                        }
                    },
                    enabled = !downloadingOsm && coordsValid,
                ) {
                    Text(
                        if (downloadingOsm) L("下载中…", "Downloading…")
                        else if (resort?.osmUpdatedAt != null) L("更新 OSM 数据", "Update OSM data")
                        else L("下载 OSM 数据", "Download OSM data")
                    )
                }
                osmMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text(L("数据 © OpenStreetMap contributors，ODbL 协议", "Data © OpenStreetMap contributors, ODbL"),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

                HorizontalDivider()
                Text(L("体验演示", "Try a demo"), style = MaterialTheme.typography.titleMedium)
                Text(L("没下雪也能先体验：沿这个雪场 OSM 里真实的缆车和雪道，合成“昨天”一整天的滑雪轨迹；或者根据 OSM 画一张手绘风格的导览图来练习配准。",
                       "Try it before the snow: generate a full ski day “yesterday” along this resort's real OSM lifts and pistes, or draw a hand-drawn style trail map from OSM to practise calibration."),
                    style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            resort?.let { current ->
                                demoBusy = true
                                scope.launch {
                                    // osmData may still be null if loading has not finished and is
                                    // passed through as it is. An exception and a null result both
                                    // end in the failure message.
                                    val runs = runCatching { DemoData.createDay(ctx, current, osmData) }.getOrNull()
                                    demoBusy = false
                                    // The demo day is yesterday's, opened by its epoch day.
                                    if (runs != null) nav.navigate(Routes.day(LocalDate.now().minusDays(1).toEpochDay()))
                                    else osmMessage = L("生成失败", "Generation failed")
                                }
                            }
                        },
                        enabled = !demoBusy,
                    ) { Text(L("生成演示滑雪日", "Generate a demo day")) }
                    // Drawing a map needs both the resort and loaded OSM data. The local vals fix
                    // those values for the coroutine, and the button stays disabled while osmData
                    // is null.
                    OutlinedButton(
                        onClick = {
                            val current = resort
                            val data = osmData
                            if (current != null && data != null) {
                                demoBusy = true
                                scope.launch {
                                    val mapId = runCatching { DemoData.createMapImage(ctx, current, data) }.getOrNull()
                                    demoBusy = false
                                    if (mapId != null) nav.navigate(Routes.georef(mapId))
                                    else osmMessage = L("生成失败", "Generation failed")
                                }
                            }
                        },
                        enabled = !demoBusy && osmData != null,
                    ) { Text(L("画一张导览图", "Draw a trail map")) }
                }
                // Both demo buttons share demoBusy, so while either generation runs both are
                // disabled and this spinner shows.
                if (demoBusy) CircularProgressIndicator(Modifier.size(24.dp))

                HorizontalDivider()
                Text(L("照片地图", "Photo maps"), style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = photoPicker.takePhoto) { Text(L("拍照", "Take photo")) }
                    OutlinedButton(onClick = photoPicker.pickFromGallery) { Text(L("从相册选择", "Pick from gallery")) }
                }
                // The control-point count is decoded from the stored JSON every time this list
                // recomposes and is shown as a bare number.
                maps.forEach { map ->
                    val pointCount = ControlPointsJson.decode(map.controlPoints).size
                    Card(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Thumb(map.imagePath)
                            Column(Modifier.weight(1f)) {
                                Text(map.title)
                                Text("$pointCount")
                            }
                            TextButton(onClick = { nav.navigate(Routes.georef(map.id)) }) { Text(L("配准", "Calibrate")) }
                            TextButton(onClick = { deleteMapTarget = map }) { Text(L("删除", "Delete")) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog closes at once, while the delete runs in the screen's coroutine scope.
    deleteMapTarget?.let { map ->
        AlertDialog(
            onDismissRequest = { deleteMapTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { db.maps().delete(map.id) }
                    deleteMapTarget = null
                }) { Text(L("删除", "Delete")) }
            },
            dismissButton = { TextButton(onClick = { deleteMapTarget = null }) { Text(L("取消", "Cancel")) } },
            title = { Text(L("删除地图“${map.title}”？", "Delete map “${map.title}”?")) },
        )
    }

    if (confirmDeleteResort) {
        AlertDialog(
            onDismissRequest = { confirmDeleteResort = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // If resort has not loaded yet, nothing is deleted, but the screen still
                        // closes.
                        resort?.let { db.resorts().delete(it.id) }
                        nav.navigateUp()
                    }
                }) { Text(L("确定", "OK")) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteResort = false }) { Text(L("取消", "Cancel")) } },
            title = { Text(L("删除雪场？", "Delete resort?")) },
            text = { Text(L("此操作无法撤销。", "This cannot be undone.")) },
        )
    }
}

/**
 * Decoding is keyed on path. Until it finishes, or if the file cannot be decoded, a blank 64 dp
 * spacer holds the same space, so list rows keep their layout.
 */
@Composable
internal fun Thumb(path: String) {
    val bmp = produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            // The first pass reads only the image size, without allocating pixels, so the sample
            // size can be chosen before the real decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // Picks the smallest power of two that brings the width to 300 px or less, using
            // integer division. For a 4000 px photo, 4000, 2000, 1000 and 500 are all over 300,
            // 250 is not, so sample is 16 and the thumbnail decodes 250 px wide.
            while (bounds.outWidth / sample > 300) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
        }
    }.value
    if (bmp != null) {
        Image(bmp, null, modifier = Modifier.size(64.dp), contentScale = ContentScale.Crop)
    } else {
        Spacer(Modifier.size(64.dp))
    }
}

// ---------------------------------------------------------------------------
// 拍照/选图后的导入页：确认名称+国家、定位雪场、保存为一份地图
// ---------------------------------------------------------------------------
@Composable
fun ImportMapScreen(nav: NavController, srcPath: String, presetResortId: Long) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = SkiApp.db
    // Remembered once, so the EXIF read and the import on save use the same source path.
    val file = remember { File(srcPath) }
    val preview = produceState<ImageBitmap?>(null, srcPath) {
        value = withContext(Dispatchers.IO) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(srcPath, bounds)
            var sample = 1
            // Uses the same scheme as Thumb but with an 800 px limit for the 200 dp preview. For a
            // 3000 px image, 3000 and 1500 exceed 800 and 750 does not, so sample is 4.
            while (bounds.outWidth / sample > 800) sample *= 2
            BitmapFactory.decodeFile(srcPath, BitmapFactory.Options().apply { inSampleSize = sample })
                ?.asImageBitmap()
        }
    }.value

    val resorts by remember { db.resorts().observeAll() }.collectAsState(initial = emptyList())
    // Starts as the preset. A nearby-resort chip can change it, and 0 means a new resort is
    // created from the form on save.
    var resortId by remember { mutableStateOf(presetResortId) }
    var name by remember { mutableStateOf("") }
    // Defaults to the device locale's country and falls back to CN when the locale has none.
    var country by remember { mutableStateOf(Locale.getDefault().country.ifBlank { "CN" }) }
    var lat by remember { mutableStateOf("") }
    var lon by remember { mutableStateOf("") }
    // LocalDate prints in ISO form, so the default title ends with a date such as 2024-01-31.
    var title by remember { mutableStateOf(L("导览图 ${LocalDate.now()}", "Trail map ${LocalDate.now()}")) }
    // A Double here, unlike the edit screen's Float slider. It defaults to 3 km and changes only
    // when a preset is picked.
    var radius by remember { mutableStateOf(3.0) }
    var saving by remember { mutableStateOf(false) }
    var locStatus by remember { mutableStateOf<String?>(null) }

    // Runs once. With a preset resort, its stored details are used and nothing else runs.
    // Otherwise photo EXIF is tried first, and current GPS only when EXIF has no location, so a
    // later source never overrides an earlier one.
    LaunchedEffect(Unit) {
        if (presetResortId == 0L) {
            // 1) 优先照片 EXIF 里的拍摄定位
            val exif = withContext(Dispatchers.IO) {
                runCatching {
                    // ExifInterface.latLong gives a two-element array of latitude and longitude,
                    // or null when the photo has none. Read errors are caught and treated like a
                    // missing location.
                    androidx.exifinterface.media.ExifInterface(file.absolutePath).latLong
                }.getOrNull()
            }
            if (exif != null) {
                lat = Fmt.coord(exif[0]); lon = Fmt.coord(exif[1])
                locStatus = L("已从照片 EXIF 读取拍摄位置", "Location read from the photo's EXIF")
                return@LaunchedEffect
            }
        } else {
            // The status line stays unset because no location lookup was made.
            db.resorts().get(presetResortId)?.let { r ->
                name = r.name; country = r.countryCode
                lat = Fmt.coord(r.lat); lon = Fmt.coord(r.lon)
            }
            return@LaunchedEffect
        }
        // 2) 当前 GPS 位置
        if (!LocationHelper.hasPermission(ctx)) {
            locStatus = L("照片中没有位置信息，请用下面的按钮设置", "The photo has no location. Use the buttons below to set it")
            return@LaunchedEffect
        }
        locStatus = L("正在获取当前位置…", "Getting current location…")
        // Waits up to 20 seconds. If the user has typed a latitude in the meantime, the GPS fix is
        // ignored and their value kept.
        val loc = LocationHelper.current(ctx, timeoutMillis = 20_000)
        if (loc != null && lat.isBlank()) {
            lat = Fmt.coord(loc.latitude); lon = Fmt.coord(loc.longitude)
            locStatus = L("已使用当前 GPS 位置", "Using current GPS location")
        } else if (lat.isBlank()) {
            locStatus = L("照片中没有位置信息，请手动设置", "The photo has no location. Please set it manually")
        }
    }

    // 已有雪场附近提示归入（未预选雪场时）
    val nearby = remember(lat, lon, resorts) {
        // A resort counts as nearby when the point lies within its radius plus 5 km. radiusKm *
        // 1000 + 5000 puts the threshold in metres, so a 3 km resort gives 8000 m. The list is
        // recomputed only when lat, lon or the resort list change.
        val la = lat.toDoubleOrNull(); val lo = lon.toDoubleOrNull()
        if (la == null || lo == null) emptyList()
        else resorts.filter { GeoMath.distance(la, lo, it.lat, it.lon) < it.radiusKm * 1000 + 5000 }
    }
    // The same rule as the edit screen: a name, a two-letter country and two coordinates that
    // parse.
    val valid = name.isNotBlank() && country.length == 2 && lat.toDoubleOrNull() != null && lon.toDoubleOrNull() != null

    Scaffold(topBar = { BackTopBar(L("导入雪场地图", "Import a trail map"), nav) }) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            preview?.let { Image(it, null, modifier = Modifier.fillMaxWidth().height(200.dp), contentScale = ContentScale.Fit) }

            @Suppress("DEPRECATION")
            OutlinedTextField(title, { title = it }, label = { Text(L("地图名称", "Map title")) }, singleLine = true, modifier = Modifier.fillMaxWidth())

            // Offered only when no resort was preset, and at most the first three matches in list
            // order are shown. Tapping a chip makes that resort the target and copies its details
            // into the form, and the check mark shows the current choice.
            if (nearby.isNotEmpty() && presetResortId == 0L) {
                Text(L("附近已有雪场，点选即可归入：", "Resorts nearby, tap one to add the map to it:"), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    nearby.take(3).forEach { r ->
                        AssistChip(
                            onClick = {
                                resortId = r.id
                                name = r.name; country = r.countryCode
                                lat = Fmt.coord(r.lat); lon = Fmt.coord(r.lon)
                            },
                            label = { Text(if (resortId == r.id) "✓ ${r.name}" else r.name) },
                        )
                    }
                }
            }

            @Suppress("DEPRECATION")
            OutlinedTextField(name, { name = it }, label = { Text(L("雪场名称", "Resort name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            CountryField(country, { country = it }, Modifier.fillMaxWidth())

            Text(L("雪场位置（雪场中心或山脚大厅附近即可）", "Resort location (the centre or base lodge is fine)"),
                style = MaterialTheme.typography.titleSmall)
            locStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
            // No OSM data or colour scheme is passed here, so LocationFields runs with its
            // defaults for those. onName fills only a blank name, while a preset overwrites name
            // and radius.
            LocationFields(lat, lon, { a, b -> lat = a; lon = b }, country,
                onName = { if (name.isBlank()) name = it },
                onPresetPicked = { p -> name = p.name; radius = p.radiusKm })

            // saving turns true on the first tap and keeps the button disabled from then on, so a
            // second tap cannot start another import.
            Button(
                onClick = {
                    saving = true
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // valid has already checked that lat and lon parse. Without a chosen
                            // resort, one is created from the form first.
                            val img = ImageUtil.importMap(ctx, file)
                            val rid = if (resortId != 0L) resortId else db.resorts().insert(Resort(name = name.trim(),
                                countryCode = country, lat = lat.toDouble(), lon = lon.toDouble(), radiusKm = radius))
                            db.maps().insert(PisteMap(resortId = rid, title = title, imagePath = img.path,
                                width = img.width, height = img.height, createdAt = System.currentTimeMillis()))
                        }
                        // Leaves only after the image import and both inserts have finished on the
                        // IO dispatcher.
                        nav.navigateUp()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = valid && !saving,
            ) { Text(if (saving) L("保存中…", "Saving…") else L("保存", "Save")) }
        }
    }
}
