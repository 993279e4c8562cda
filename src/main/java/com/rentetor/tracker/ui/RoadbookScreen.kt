/*
 * Builds a one-day ski plan screen for one resort. It picks a downloaded resort pack, loads that
 * pack's run data with the user's own saved points added, and passes it with the chosen level and
 * day length to RoadbookEngine.make. The plan fills a summary row, a step list and a route drawn
 * on the map, and can be saved as a card image. State flows one way: slug decides lines, lines
 * plus the two chip choices decide the plan, and the plan decides the route order and the list.
 */
package com.rentetor.tracker.ui

import android.widget.Toast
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.data.PanoStore
import com.rentetor.tracker.util.Lang
import com.rentetor.tracker.util.L
import org.json.JSONObject

/**
 * 一日路书：选等级+时段 → 按当前雪场的线路数据生成一条滑雪路线（滑行 + 缆车 + 吃饭 + 收工）。
 */
@Composable
fun RoadbookScreen(nav: NavController) {
    val ctx = LocalContext.current
    val name = RoadbookTarget.name.orEmpty()
    // An explicit RoadbookTarget.slug wins. Otherwise the first downloaded pack whose Chinese or
    // English manifest name contains, or is contained in, the target name is used, then simply the
    // first pack. With no packs the slug is empty. The value is recomputed only when name changes.
    val slug = remember(name) {
        RoadbookTarget.slug ?: run {
            val packs = PackStore.downloaded(ctx)
            packs.firstOrNull { p ->
                val zh = p.manifest?.zh.orEmpty(); val en = p.manifest?.en.orEmpty()
                // A blank target name never matches, so it always falls back to the first
                // downloaded pack.
                name.isNotBlank() && (name.contains(zh) || zh.contains(name) || name.contains(en) || en.contains(name))
            } ?: packs.firstOrNull()
        }?.slug.orEmpty()
    }
    // Keyed on slug, so switching resorts resets lines to null and the plan vanishes until the new
    // file has loaded.
    var lines by remember(slug) { mutableStateOf<PackLines?>(null) }
    LaunchedEffect(slug) {
        // A missing lines file gives null, and runCatching turns any read or JSON parse error into
        // null as well. Either way the screen shows the empty state instead of crashing.
        lines = runCatching {
            val f = PackStore.linesFile(ctx, slug); if (!f.exists()) null
                    else {
                        // 雪场线路 + 本地自建 POI
                        val base = PackLines.parse(JSONObject(f.readText()))
                        val mine = PoiLocal.list(ctx, slug)
                        // Rebuilds the parsed data with the same bbox, pistes and lifts, but with
                        // the user's own POIs appended after the resort's POIs.
                        PackLines(base.bbox, base.pistes, base.lifts, base.pois + mine)
                    }
        }.getOrNull()
    }
    var level by remember { mutableStateOf(RbLevel.NOVICE) }
    var halfDay by remember { mutableStateOf(false) }            // 半天 / 全天
    // Recomputed only when lines, level or halfDay change. It stays null while lines is null.
    val plan = remember(lines, level, halfDay) { lines?.let { RoadbookEngine.make(it, level, halfDay) } }

    val pngFile = remember(slug) { if (slug.isBlank()) null else PackStore.pngFile(ctx, slug) }
    val manifest = remember(slug) { if (slug.isBlank()) null else PackStore.localManifest(ctx, slug) }
    // Bounds are packed in west, south, east, north order. This array is passed to OsmMapView as
    // packBounds.
    val ds = remember(slug) { manifest?.let { doubleArrayOf(it.west, it.south, it.east, it.north) } }
    // Keeps each step's piste index in plan order and skips negative indices. For example, indices
    // 3, -1, 5 give the route [3, 5]. Repeated runs stay in the list as duplicates.
    val order = remember(plan) { plan?.steps?.mapNotNull { if (it.pisteIndex >= 0) it.pisteIndex else null } ?: emptyList() }

    Column(Modifier.fillMaxSize().background(Color(0xFF0B1018))) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L("一日路书", "One-day plan"), color = Color(0xFFF2F5F9), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(name, color = Color(0xFF8B9AAB), fontSize = 13.sp)
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RbLevel.entries.forEach { l ->
                Chip(if (Lang.en) l.en else l.zh, level == l) { level = l }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips toggle one boolean, so exactly one of them is always highlighted.
            Chip(L("半天", "Half day"), halfDay) { halfDay = true }
            Chip(L("全天", "Full day"), !halfDay) { halfDay = false }
        }
        Spacer(Modifier.height(10.dp))

        // The map only appears when the slug is non-blank and both the pack image and its local
        // manifest are available.
        if (pngFile != null && ds != null) {
            Box(Modifier.fillMaxWidth().height(240.dp).padding(horizontal = 16.dp)) {
                val pver by PanoStore.version.collectAsState()
                // Keyed on this slug's entry in PanoStore.version, so PanoStore.has is checked
                // again whenever that entry changes.
                val hasPano = remember(slug, pver[slug]) { slug.isNotBlank() && PanoStore.has(ctx, slug) }
                if (hasPano) PanoMapView(Modifier.fillMaxSize(), slug, lines, emptyList(), null, order, false, null, false)
                else OsmMapView(Modifier.fillMaxSize(),
                    pack = pngFile, packBounds = ds, packLines = lines, route = order)
            }
            Spacer(Modifier.height(10.dp))
        }

        // Null covers several cases: no pack, a missing or unreadable lines file, loading still in
        // progress, or the engine producing no plan.
        if (plan == null) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                EmptyState("🗺", L("还没有这个雪场的离线图", "No offline map yet"), L("先到设置 → 离线雪道图下载，再回来生成路书", "Download the offline map first"))
            }
        } else {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Stat("雪道", "%.1f km".format(plan.totalKm))
                    Stat("落差", "${plan.totalDrop} m")
                    // Minutes are split into hours and a remainder. For example, 135 becomes "2 h
                    // 15 m".
                    Stat("在雪", "${plan.snowMinutes/60} h ${plan.snowMinutes%60} m")
                }
                Text(
                    L("保存卡片", "Save card"),
                    color = Color(0xFF4C8DFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        // The card is rendered and saved synchronously inside the click. save
                        // returns a path or null, and the toast shows the path or the failure
                        // text.
                        val bmp = RoadbookCard.render(name, level, halfDay, plan)
                        val path = RoadbookCard.save(ctx, bmp)
                        Toast.makeText(ctx, path ?: "保存失败", Toast.LENGTH_SHORT).show()
                    },
                )
            }
            Spacer(Modifier.height(10.dp))
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                items(plan.steps) { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(30.dp).clip(CircleShape).background(stepColor(s)), contentAlignment = Alignment.Center) {
                            Text(stepGlyph(s), color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(10.dp))
                        val pick = s.title
                        Column(Modifier.weight(1f)) {
                            Text(pick, color = Color(0xFFEEF3FA), fontSize = 14.sp)
                            val hhmm: String? = s.time // 本地时刻 HH:mm
                            val sub = when (s.kind) {
                                RbStepKind.RUN -> {
                                    // In Chinese, the five known difficulty keys are translated
                                    // and any other key gives an empty string, which hides the
                                    // subtitle. In English the raw key is shown.
                                    val ld = if (Lang.en) s.diff else when (s.diff) { "novice" -> "新手"; "beginner" -> "初级"; "intermediate" -> "中级"; "advanced" -> "高级"; "expert" -> "专家"; else -> "" }
                                    if (ld.isEmpty()) "" else "$ld · ${s.drop}m"
                                }
                                RbStepKind.LIFT -> if (Lang.en) "Go up the lift" else "上索道"
                                RbStepKind.REST -> ""
                                RbStepKind.END -> ""
                            }
                            // The time and subtitle are joined with two spaces only when both
                            // exist, e.g. "10:30  中级 · 250m". When both are empty, no second line
                            // is drawn.
                            val line2 = buildString { if (hhmm != null) append(hhmm); if (sub.isNotEmpty()) { if (isNotEmpty()) append("  "); append(sub) } }
                            if (line2.isNotEmpty()) Text(line2, color = Color(0xFF8A9BB0), fontSize = 11.sp)
                        }
                    }
                }
                // The footer is the last item in the list, after every step.
                item { RoadbookFooter(plan) }
            }
        }
    }
}

private fun stepGlyph(s: RbStep) = when (s.kind) { RbStepKind.RUN -> "滑"; RbStepKind.LIFT -> "L"; RbStepKind.REST -> "吃"; RbStepKind.END -> "终" }
private fun stepColor(s: RbStep) = when (s.kind) {
    // Novice, expert and any unrecognised difficulty all share the same grey.
    RbStepKind.RUN -> when (s.diff) { "advanced" -> Color(0xFF1A1A1A); "intermediate" -> Color(0xFF2463EB); "beginner" -> Color(0xFF2E9E4F); else -> Color(0xFF3F4A52) }
    RbStepKind.LIFT -> Color(0xFFE5484D)
    RbStepKind.REST -> Color(0xFFEA8C1E)
    RbStepKind.END -> Color(0xFF5B6B7C)
}

@Composable private fun Stat(k: String, v: String) {
    Column { Text(k, color = Color(0xFF6F8499), fontSize = 11.sp); Text(v, color = Color(0xFFE6EEF8), fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}
@Composable private fun Chip(text: String, on: Boolean, click: () -> Unit) {
    // A selected chip gets a blue fill and white text. An unselected chip is dark with muted text.
    Surface(shape = RoundedCornerShape(18.dp), color = if (on) Color(0xFF2463EB) else Color(0xFF151E2B),
        modifier = Modifier.clickable { click() }) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = if (on) Color.White else Color(0xFF9FB0C2), fontSize = 13.sp)
    }
}
