/*
 * Keeps featured resort covers in a StateFlow: refresh fills it first from a disk cache and then
 * from the server, at most once per TTL, and find picks the cover for a resort by name or by
 * distance.
 */
package com.rentetor.tracker.ui

import android.content.Context

import com.rentetor.tracker.account.Api

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/**
 * 精选滑雪场封面：服务端下发的封面清单，带磁盘缓存。
 */
object ResortCovers {
    /**
     * names keeps only the non-blank values, so it may be empty; a missing lat or lon becomes 0.0.
     */
    data class Cover(
        val names: List<String>,   // 中 + 英，匹配雪场名
        val lat: Double, val lon: Double,
        val image: String,         // 完整地址；相对路径在解析时补上服务器地址
        val credit: String,        // 图注署名
        val id: String = "",
        val country: String = "",
    )

    private val _list = MutableStateFlow<List<Cover>>(emptyList())
    val list: StateFlow<List<Cover>> = _list

    private var loadedAt = 0L
    private const val TTL = 6 * 3600_000L

    // 磁盘缓存 —— 冷启动时先显示上次存下的封面清单，再静默同步。
    private fun cache(ctx: Context) = File(ctx.filesDir, "resort_covers.json")

    private fun parse(o: JSONObject): List<Cover> {
        val arr = o.optJSONArray("covers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries with a blank image are dropped.
            val img = c.optString("image"); if (img.isBlank()) return@mapNotNull null
            Cover(
                names = listOf(c.optString("name"), c.optString("name_en"))
                    .filter { it.isNotBlank() },
                lat = c.optDouble("lat", 0.0), lon = c.optDouble("lon", 0.0),
                image = if (img.startsWith("http")) img else Api.baseUrl() + img,
                credit = c.optString("credit"),
                id = c.optString("id"),
                country = c.optString("country"),
            )
        }
    }

    suspend fun refresh(ctx: Context) {
        // The cache is read only while the list is empty, and a missing file or bad JSON is
        // ignored.
        if (_list.value.isEmpty()) runCatching { parse(JSONObject(cache(ctx).readText())) }
            .getOrNull()?.let { _list.value = it }
        // loadedAt starts at 0 and lives only in memory, so each new process fetches once; TTL is
        // 6 hours (21,600,000 ms).
        if (System.currentTimeMillis() - loadedAt < TTL) return
        // On failure loadedAt stays unchanged, so the next call retries.
        val o = runCatching { Api.resortCovers() }.getOrNull() ?: return
        loadedAt = System.currentTimeMillis()
        _list.value = parse(o)
        // Write errors are ignored, and the raw JSON is parsed again on the next cold start.
        runCatching { cache(ctx).writeText(o.toString()) }
    }

    /** 按雪场名（中/英，忽略大小写相等或前缀）或坐标（5km 内最近）匹配封面。 */
    fun find(list: List<Cover>, name: String, lat: Double?, lon: Double?): Cover? {
        list.firstOrNull { c -> c.names.any { it.equals(name, true) || name.startsWith(it) || it.startsWith(name) } }
            ?.let { return it }
        if (lat == null || lon == null) return null
        // A latitude of exactly 0.0 is treated as having no coordinates.
        return list.filter { it.lat != 0.0 }
            .minByOrNull { distM(lat, lon, it.lat, it.lon) }
            ?.takeIf { distM(lat, lon, it.lat, it.lon) < 5000 }
    }
}
