/*
 * Lets the user pick a downloaded offline pack, tap its map to drop a pin, choose a facility kind
 * and an optional name, and save the point locally through PoiLocal. The saved points are listed,
 * can be deleted and can be copied as JSON. The selected slug drives the manifest bounds, the map
 * image and the parsed line data. After every add or remove, pois is re-read from PoiLocal so the
 * list and the map overlay follow the stored order. The map overlay merges the pack's own points
 * with the local ones.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackPoi
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.util.L
import org.json.JSONObject

/**
 * Pairs of stored kind key and Chinese label. The order is significant: the first four fill the
 * upper chip row and the rest fill the lower row. The label also becomes the default name when the
 * name field is left blank.
 */
private val KINDS = listOf("lodge" to "雪具大厅", "parking" to "停车场", "food" to "餐厅", "shop" to "雪具店", "medical" to "医务室", "hotel" to "酒店", "info" to "信息点")

/**
 * 离线设施标注。
 * 在已下载的离线雪道图上点一个位置 → 选类型 → 存本机(PoiLocal),可复制 JSON。
 */
@Composable
fun PoiAnnotateScreen(nav: NavController) {
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    // Remembered with no key, so the list of downloaded packs is read once while this screen stays
    // in composition.
    val downloaded = remember { PackStore.downloaded(ctx) }
    // Defaults to the first downloaded pack. With none, slug stays blank, and the next lines treat
    // that as no selection.
    var slug by remember { mutableStateOf(downloaded.firstOrNull()?.slug ?: "") }
    val man = remember(slug) { if (slug.isBlank()) null else PackStore.localManifest(ctx, slug) }
    // Bounds are ordered west, south, east, north for OsmMapView's packBounds. This is null when
    // the manifest could not be loaded.
    val bbox = remember(slug) { man?.let { doubleArrayOf(it.west, it.south, it.east, it.north) } }
    val png = remember(slug) { if (slug.isBlank()) null else PackStore.pngFile(ctx, slug) }
    // Keyed on slug, so switching packs resets lines to null until the effect below finishes
    // parsing.
    var lines by remember(slug) { mutableStateOf<PackLines?>(null) }
    // Restarts whenever slug changes. A missing file gives null, and runCatching turns read or
    // JSON errors into null, so the map still shows but with no line overlay.
    LaunchedEffect(slug) {
        lines = if (slug.isBlank()) {
            null
        } else {
            runCatching {
                val f = PackStore.linesFile(ctx, slug)
                if (f.exists()) PackLines.parse(JSONObject(f.readText())) else null
            }.getOrNull()
        }
    }
    // Keyed on slug, so each pack starts from its own saved points.
    var pois by remember(slug) { mutableStateOf(PoiLocal.list(ctx, slug)) }
    // Pin, kind, name and copied are not keyed on slug, so they carry over when another pack is
    // chosen.
    var pin by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var kind by remember { mutableStateOf("lodge") }
    var name by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // Appends the local points after the pack's own points, so a pack with 3 points plus 2 local
    // ones draws 5. This stays null until lines are parsed.
    val shown = remember(lines, pois) { lines?.let { PackLines(it.bbox, it.pistes, it.lifts, it.pois + pois) } }

    Column(Modifier.fillMaxSize().background(Color(0xFF0B1018))) {
        // 顶栏
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L("设施标注", "Facilities"), color = Color(0xFFF2F5F9), fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The top copy link appears only once at least one point exists.
            if (pois.isNotEmpty()) {
                Text(
                    L("复制 JSON", "Copy JSON"),
                    color = Color(0xFF4C8DFF),
                    fontSize = 14.sp,
                    modifier = Modifier.clickable {
                        clip.setText(AnnotatedString(PoiLocal.toJson(pois)))
                        copied = true
                    },
                )
            }
        }

        // 雪场选择
        if (downloaded.isNotEmpty()) {
            // Height is capped at 96dp so the pack list never squeezes the map, which takes the
            // remaining weight.
            LazyColumn(Modifier.heightIn(max = 96.dp).padding(horizontal = 12.dp)) {
                // Each row shows the localized pack name and falls back to the slug when that name
                // is blank. Tapping a row switches slug, which reloads everything keyed on it.
                items(downloaded) { p ->
                    Text(
                        L(p.manifest?.zh ?: "", p.manifest?.en ?: "").ifBlank { p.slug },
                        color = if (p.slug == slug) Color(0xFF64D8FF) else Color(0xFFB8C2E0),
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { slug = p.slug }
                            .padding(vertical = 5.dp),
                    )
                }
            }
        }

        // 离线底图(占满),点图 = 取点
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The map needs both the image file and the bounds. Otherwise only the download prompt
            // is shown.
            if (png != null && bbox != null) {
                // Each tap replaces the pin with a (lat, lon) pair.
                OsmMapView(
                    modifier = Modifier.fillMaxSize(),
                    packBounds = bbox,
                    pack = png,
                    packLines = shown,
                    onTap = { lat, lon -> pin = lat to lon },
                )
            } else {
                Text(
                    L("请先下载离线雪道图", "Download an offline map first"),
                    color = Color(0xFF8B9AAB),
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }

        // 工具面板
        Column(Modifier.fillMaxWidth().background(Color(0xFF121A26)).padding(12.dp)) {
            // Coordinates are formatted to five decimals, so a latitude of 43.123456 shows as
            // 43.12346.
            Text(
                pin?.let { "位置 ${"%.5f, %.5f".format(it.first, it.second)}" }
                    ?: L("在图上点一个位置", "Tap a spot on the map"),
                color = if (pin == null) Color(0xFF8B9AAB) else Color(0xFF3DDC84),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // take(4) and drop(4) split the seven kinds into rows of 4 and 3.
                KINDS.take(4).forEach { (k, zh) -> KindChip(zh, kind == k) { kind = k } }
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                KINDS.drop(4).forEach { (k, zh) -> KindChip(zh, kind == k) { kind = k } }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                placeholder = { Text(L("名称(留空=按类型命名)", "Name (blank = kind)"), fontSize = 12.sp) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Adding does nothing until a pin exists. A blank name becomes the kind's label,
                // or 设施 if the kind is not in KINDS. After saving, the list is re-read from the
                // store, and the pin and name are cleared, while kind is kept for the next point.
                Button(
                    onClick = {
                        pin?.let { (la, lo) ->
                            PoiLocal.add(ctx, slug, PackPoi(name.ifBlank { KINDS.firstOrNull { it.first == kind }?.second ?: "设施" }, kind = kind, lat = la, lon = lo))
                            pois = PoiLocal.list(ctx, slug)
                            pin = null
                            name = ""
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2463EB)),
                    modifier = Modifier.weight(1f),
                ) { Text(L("标注", "Add")) }
                // Copies the same JSON as the top link and is a no-op while the list is empty.
                OutlinedButton(
                    onClick = {
                        if (pois.isNotEmpty()) {
                            clip.setText(AnnotatedString(PoiLocal.toJson(pois)))
                            copied = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(L(if (copied) "已复制" else "复制 JSON", if (copied) "Copied" else "Copy JSON")) }
            }
            Spacer(Modifier.height(8.dp))
            if (pois.isNotEmpty()) {
                Text(L("已标注 ${pois.size} 个", "Annotated: ${pois.size}"), color = Color(0xFF8B9AAB), fontSize = 12.sp)
                // The list is capped at 110dp and scrolls beyond that.
                Column(Modifier.heightIn(max = 110.dp).verticalScroll(rememberScrollState())) {
                    pois.forEachIndexed { i, p ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${p.kind} · ${p.name}", color = Color(0xFFD7E1EC), fontSize = 13.sp)
                            Spacer(Modifier.weight(1f))
                            Text(
                                L("删除", "Del"),
                                color = Color(0xFFFF6B6B),
                                fontSize = 13.sp,
                                modifier = Modifier.clickable {
                                    // Deletion is by position i, which is valid because pois
                                    // mirrors PoiLocal's stored order after every change. The list
                                    // is then re-read, so later indexes shift down by one.
                                    PoiLocal.remove(ctx, slug, i)
                                    pois = PoiLocal.list(ctx, slug)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A selected chip is filled blue with white text. The whole rounded surface is clickable.
 */
@Composable
private fun KindChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (selected) Color(0xFF2463EB) else Color(0xFF1B2635),
        modifier = Modifier.clickable { onClick() },
    ) {
        Text(
            label,
            color = if (selected) Color.White else Color(0xFF9FB0C2),
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}
