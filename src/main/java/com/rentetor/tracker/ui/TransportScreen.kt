/*
 * Shows how to reach one resort and which shuttles run inside it, using a transport JSON document
 * that is fetched once when the screen opens and saved to a file so that a later failed fetch can
 * fall back to it. The resort row is observed from the database, and once both it and the JSON are
 * present, the closest region entry in range is chosen. That region's "routes" and "shuttles"
 * arrays are split across two tabs and drawn as cards, with each field picked by the English flag.
 * A spinner shows during the fetch, and a missing region yields one of two messages.
 */
package com.rentetor.tracker.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.util.L
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Season value that SeasonTag treats as past: it is drawn in red and, in English mode, replaced
 * whole by "Past season" instead of having its words substituted.
 */
private const val OLD = "往季资料"

/** Localized transport field: obj[key + "_en"] in English mode when not blank, otherwise obj[key]. */
private fun localized(o: JSONObject, key: String): String =
    if (com.rentetor.tracker.util.Lang.en) {
        // optString yields an empty string for an absent key, so a missing "_en" field falls back
        // just like a blank one; {"from":"A"} gives "A" in both modes.
        o.optString("${key}_en").ifBlank { o.optString(key) }
    } else o.optString(key)

/**
 * A null array gives an empty list, and elements that are not JSON objects are dropped, so
 * [{...},"x"] yields a single item.
 */
private fun JSONArray?.objs(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { optJSONObject(it) }

@Composable
fun TransportScreen(nav: NavController, resortId: Long) {
    val ctx = LocalContext.current
    // Null until the database flow emits; region stays null while this is null, so a missing
    // resort row ends in the "no info" text.
    val resort by remember { SkiApp.db.resorts().observe(resortId) }.collectAsState(null)
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var offline by remember { mutableStateOf(false) }
    var tab by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the fetch runs once while the screen stays in composition and not on
    // recomposition or tab changes.
    LaunchedEffect(Unit) {
        val cache = File(ctx.filesDir, "transport.json")
        // On success the fresh JSON overwrites the cache file, and a failed write is swallowed. On
        // a fetch failure the screen marks itself offline and reads the cached copy, leaving data
        // null when no cache exists or it does not parse.
        runCatching { com.rentetor.tracker.account.Api.transport() }
            .onSuccess { data = it; runCatching { cache.writeText(it.toString()) } }
            .onFailure {
                offline = true
                data = runCatching { JSONObject(cache.readText()) }.getOrNull()
            }
        // Cleared after either branch, so the spinner gives way to content or a message even when
        // both network and cache fail.
        loading = false
    }

    // nearest region whose position lies within the resort radius plus 5 km
    val region: JSONObject? = remember(data, resort) {
        // Recomputed only when data or resort changes; the keys of "resorts" serve only to look up
        // region objects.
        val container = data?.optJSONObject("resorts") ?: return@remember null
        val r = resort ?: return@remember null
        container.keys().asSequence()
            .mapNotNull { container.optJSONObject(it) }
            .filter { it.has("lat") && it.has("lon") }
            .map { it to GeoMath.distance(r.lat, r.lon, it.getDouble("lat"), it.getDouble("lon")) }
            .filter { it.second < (r.radiusKm + 5) * 1000 }
            .minByOrNull { it.second }?.first
    }

    Scaffold(
        topBar = {
            BackTopBar(
                (resort?.name ?: L("雪场", "Resort")) + " · " + L("交通", "Getting there"),
                nav
            )
        }
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Order matters: loading is checked first, so a still-null region during the fetch
            // does not flash the error text.
            when {
                loading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // Null data here means both the network and the cache failed; non-null data with
                // no region means nothing lies close enough to this resort.
                region == null -> Text(
                    if (data == null) L(
                        "连不上服务器，也没有保存过交通资料。请联网后再试。",
                        "Cannot reach the server and no saved transport info. Please try again online."
                    ) else L(
                        "这个雪场还没有交通资料，我们会陆续补充。",
                        "No transport info for this resort yet. We are adding more."
                    ),
                    modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> {
                    // Absent arrays become empty lists, so the tab labels then read (0) instead of
                    // failing.
                    val routes = region.optJSONArray("routes").objs()
                    val shuttles = region.optJSONArray("shuttles").objs()
                    // Index 0 shows routes; any other value shows shuttles.
                    TabRow(selectedTabIndex = tab) {
                        Tab(tab == 0, { tab = 0 }, text = { Text(L("到达雪场", "Arrive") + " (${routes.size})") })
                        Tab(tab == 1, { tab = 1 }, text = { Text(L("场内接驳", "In-resort") + " (${shuttles.size})") })
                    }
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The banner heads the list in both tabs whenever the data came from the
                        // cache.
                        if (offline) item { offlineNotice() }
                        // Only shuttles get an empty-state text; an empty routes list shows just
                        // the banner and the footer.
                        if (tab == 0) items(routes) { RouteCard(it) }
                        else if (shuttles.isEmpty()) item {
                            Text(
                                L(
                                    "暂无场内接驳资料。很多大度假区的班车需要在本卡下方由用户贡献，欢迎补充。",
                                    "No in-resort shuttle data yet. Shuttles at big resorts are waiting for community contributions — please add them via the card below."
                                ),
                                Modifier.padding(14.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        else items(shuttles) { ShuttleCard(it) }
                        // Appended after either tab's content, so the footer sits at the bottom of
                        // both lists.
                        item { TransportFooter(region, data) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SeasonTag(o: JSONObject) {
    // A blank or absent "season" renders nothing.
    val season = o.optString("season")
    if (season.isBlank()) return
    val old = season == OLD
    // For a current season in English mode, the text is kept but "雪季" is swapped for "season".
    val shown = if (com.rentetor.tracker.util.Lang.en)
        if (old) "Past season" else season.replace("雪季", "season")
    else season
    Text(
        shown,
        color = if (old) Color(0xFFE57373) else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun Field(k: String, v: String) {
    // A blank value skips the label as well, so a card lists only the fields the JSON fills.
    if (v.isBlank()) return
    Text(k, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 6.dp))
    Text(v, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Sources(o: JSONObject) {
    // Only entries starting with "http" are kept; empty strings and other values are filtered out.
    val srcs = o.optJSONArray("src")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optString(it) }.filter { it.startsWith("http") }
    } ?: emptyList()
    if (srcs.isEmpty()) return
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Text(L("来源：", "Source:"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        srcs.forEachIndexed { i, u ->
            Text(
                Uri.parse(u).host?.removePrefix("www.") ?: L("链接 ${i + 1}", "link ${i + 1}"),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun RouteCard(o: JSONObject) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the origin text the remaining width, so the season tag sits at
                // the right edge.
                Text(L("从 ", "From ") + localized(o, "from"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                SeasonTag(o)
            }
            Text(localized(o, "mode"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Field(L("时间", "Time"), localized(o, "time")); Field(L("怎么走", "How"), localized(o, "steps"))
            Field(L("费用", "Cost"), localized(o, "cost"))
            // The tip line is drawn only when the localized note is non-blank.
            localized(o, "note").takeIf { it.isNotBlank() }?.let {
                Text("💡 $it", color = Color(0xFFFFB74D), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
            }
            Sources(o)
        }
    }
}

@Composable
private fun ShuttleCard(o: JSONObject) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🚌 " + localized(o, "name"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                SeasonTag(o)
            }
            // An absent or false "free" field hides the badge.
            if (o.optBoolean("free")) Text(L("免费", "Free"), color = Color(0xFF81C784), style = MaterialTheme.typography.labelMedium)
            Field(L("线路 / 站点", "Route / stops"), localized(o, "route")); Field(L("班次", "Times"), localized(o, "times"))
            Field(L("运营期", "Season"), localized(o, "period")); Field(L("票价", "Fare"), localized(o, "fare"))
            localized(o, "note").takeIf { it.isNotBlank() }?.let {
                Text("💡 $it", color = Color(0xFFFFB74D), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
            }
            Sources(o)
        }
    }
}

@Composable
private fun offlineNotice() {
    Text(
        L("离线：显示的是上次保存的交通资料", "Offline: showing the transport info saved last time"),
        color = Color(0xFFFFB74D), style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun TransportFooter(region: JSONObject, data: JSONObject?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(L("资料有误或想补充？", "Something wrong or missing?"), fontWeight = FontWeight.Bold)
            Text(
                L("交通资料由我们和雪友整理，班次和票价以现场为准。", "Compiled by us and fellow skiers; check times and fares on site."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
            // Reads the region's own "src" array, separate from the per-card sources on routes and
            // shuttles.
            Sources(region)
        }
    }
}
