/*
 * Shows a resort's forecast for a chosen date range. The resort row is observed from the database.
 * A keyed effect refetches whenever the resort or either end date changes, parses the JSON with
 * parseWeather into WxResult, and the lazy list renders a summary card and one card per day. The
 * date-range dialog only writes new start and end dates, and those writes trigger the refetch.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.util.L
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Month/day without zero padding, e.g. 3/7 for 7 March.
 */
internal val MD: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d")

/**
 * DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so value - 1 indexes both lists; a Sunday
 * gives index 6.
 */
internal fun weekday(d: LocalDate): String =
    L(listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[d.dayOfWeek.value - 1],
        listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[d.dayOfWeek.value - 1])

/** A missing or JSON-null number reads as null. */
private fun JSONObject.numOrNull(k: String): Double? = if (isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }

/**
 * The points array is optional: a missing name reads as "" and a missing ele as 0. The days array
 * is required, and getJSONArray throws without it, which the caller's runCatching turns into the
 * error text. Each day's pts entries are later shown by index against points.
 */
internal fun parseWeather(j: JSONObject): WxResult {
    val pa = j.optJSONArray("points")
    // The !! holds because the range is empty when pa is null.
    val points = (0 until (pa?.length() ?: 0)).map { pa!!.getJSONObject(it) }
        .map { it.optString("name") to it.optInt("ele") }
    val da = j.getJSONArray("days")
    val days = (0 until da.length()).map { i ->
        val d = da.getJSONObject(i)
        val pts = d.optJSONArray("pts")
        // date must be ISO yyyy-MM-dd or LocalDate.parse throws. Numbers go through numOrNull, so
        // JSON null stays null, and toInt truncates, e.g. pop 42.7 becomes 42.
        WxDay(LocalDate.parse(d.getString("date")), d.optString("kind"),
            if (d.isNull("refDate")) null else d.optString("refDate"),
            d.numOrNull("code")?.toInt(), d.numOrNull("pop")?.toInt(), d.numOrNull("sun"), d.numOrNull("freeze")?.toInt(),
            (0 until (pts?.length() ?: 0)).map { k ->
                val p = pts!!.getJSONObject(k)
                WxPoint(p.numOrNull("tmax"), p.numOrNull("tmin"), p.numOrNull("snow"),
                    p.numOrNull("depth")?.toInt(), p.numOrNull("wind")?.toInt(), p.numOrNull("gust")?.toInt())
            })
    }
    return WxResult(points, days)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeatherScreen(nav: NavController, resortId: Long) {
    // collectAsState starts at null, so the effect and the title first see no resort.
    val resort by remember { SkiApp.db.resorts().observe(resortId) }.collectAsState(null)
    val pick = remember { mutableStateOf(false) }
    val start = remember { mutableStateOf(LocalDate.now()) }
    // The default range is today plus six days, seven days inclusive.
    val end = remember { mutableStateOf(LocalDate.now().plusDays(6)) }
    val result = remember { mutableStateOf<WxResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Each change to a key cancels a running request and starts a new one.
    LaunchedEffect(resort, start.value, end.value) {
        // Nothing is fetched until the resort row has loaded.
        val r = resort ?: return@LaunchedEffect
        // Clearing result brings the spinner back for the new range.
        result.value = null; error.value = null
        // The resort's own coordinates are sent both as the location and as the single entry of
        // the points list.
        runCatching { parseWeather(Api.weather(r.lat, r.lon, start.value.toString(), end.value.toString(), listOf(r.lat to r.lon))) }
            .onSuccess { result.value = it }
            .onFailure { error.value = it.message ?: it.toString() }
    }

    Scaffold(topBar = { BackTopBar((resort?.name ?: L("雪场", "Resort")) + " · " + L("天气", "Weather"), nav) }) { inner ->
        val res = result.value
        val days = res?.days ?: emptyList()
        LazyColumn(Modifier.fillMaxSize().padding(inner), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { WeatherDateChips(pick, start, end) }
            error.value?.let { item { WeatherErrorItem(it) } }
            // The spinner shows only while there is neither a result nor an error.
            if (res == null && error.value == null) item { CircularProgressIndicator() }
            if (res != null) {
                item { WeatherSummaryItem(res) }
                // Days are keyed by epoch day, and lazy list keys must be unique, so a result must
                // not repeat a date.
                items(days.size, WeatherItemKey({ it.date.toEpochDay() }, days),
                    WeatherItemContentType(WeatherScreenNullItemType, days)) { WeatherDayItem(days, res, it) }
            }
        }
    }

    if (pick.value) {
        // The picker works in epoch millis at UTC midnight. Dates are converted with
        // ZoneOffset.UTC both ways, so each date round-trips to the same day.
        val state = rememberDateRangePickerState(
            start.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            end.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
        DatePickerDialog(onDismissRequest = { pick.value = false }, confirmButton = {
            TextButton({
                val s = state.selectedStartDateMillis; val e = state.selectedEndDateMillis
                // An unpicked end falls back to the start, giving a one-day range. With no start
                // picked, both dates stay unchanged.
                if (s != null) { start.value = day(s); end.value = day(e ?: s) }
                pick.value = false
            }) { Text(L("确定", "OK")) }
        }) { DateRangePicker(state, Modifier.weight(1f)) }
    }
}

/** WMO weather code in a word. */
private fun codeText(code: Int?): String = when (code) {
    // Arms are checked in order, and any code not listed, e.g. 95 or an unknown 100, falls to the
    // last arm.
    null -> "–"
    0 -> L("晴", "Clear")
    1, 2 -> L("少云", "Partly cloudy")
    3 -> L("阴", "Overcast")
    45, 48 -> L("雾", "Fog")
    in 51..67 -> L("雨", "Rain")
    in 71..77, 85, 86 -> L("雪", "Snow")
    in 80..82 -> L("阵雨", "Showers")
    else -> L("雷暴", "Thunderstorm")
}

@Composable
internal fun Summary(result: WxResult) {
    // Sums each day's last point's snow, counting 0 for a day with no points or null snow. For
    // example, 2.5 and 4.0 cm over two days give "2 days, 6.5 cm new snow".
    val snow = result.days.sumOf { d -> d.pts.lastOrNull()?.snow ?: 0.0 }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(L("${result.days.size} 天合计新雪 ${"%.1f".format(snow)} cm", "${result.days.size} days, ${"%.1f".format(snow)} cm new snow"),
                fontWeight = FontWeight.Bold)
            // Each point shows as name and elevation, e.g. "Top 2100 m  ·  Base 1600 m".
            if (result.points.isNotEmpty()) Text(
                result.points.joinToString("  ·  ") { "${it.first} ${it.second} m" },
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun DayCard(d: WxDay, points: List<Pair<String, Int>>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row {
                Text("${d.date.format(MD)} ${weekday(d.date)}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(codeText(d.code))
            }
            // Lists only the values present, in a fixed order: precipitation, sunshine, freezing
            // level, reference date.
            val extra = listOfNotNull(d.pop?.let { L("降水 $it%", "precip. $it%") }, d.sun?.let { L("日照 ${"%.1f".format(it)} h", "sun ${"%.1f".format(it)} h") },
                d.freeze?.let { L("零度线 $it m", "freezing level $it m") }, d.refDate?.let { L("参考 $it", "ref. $it") })
            if (extra.isNotEmpty()) Text(extra.joinToString("  ·  "), style = MaterialTheme.typography.bodySmall)
            d.pts.forEachIndexed { i, p ->
                val name = points.getOrNull(i)?.let { "${it.second} m" } ?: "#${i + 1}"
                // Missing temperatures print as a dash and missing snow as 0.0. Gust is appended
                // only when wind exists, e.g. "  wind 20/35 km/h".
                Text("$name  ${p.tmin ?: "–"}…${p.tmax ?: "–"}°C  ❄ ${p.snow ?: 0.0} cm" +
                    (p.depth?.let { L("  积雪 $it cm", "  base $it cm") } ?: "") +
                    (p.wind?.let { L("  风 $it", "  wind $it") + (p.gust?.let { g -> "/$g" } ?: "") + " km/h" } ?: ""),
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
