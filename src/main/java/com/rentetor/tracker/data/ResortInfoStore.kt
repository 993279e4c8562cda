/*
 * Keeps resort overviews per name and rounded position in two layers, the mem map and one JSON
 * file per key in the app files directory, and refreshes from Api.resortInfo once an entry is
 * older than TTL. cached and get share mem and memAt, but cached never sets memAt, so get checks
 * the file again for entries that cached loaded.
 */
package com.rentetor.tracker.data

import android.content.Context
import com.rentetor.tracker.account.Api
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * 雪场概览的按名取用：内存 + 文件缓存 12h，
 * 缓存新鲜则直接返回，过期则联网刷新（失败保留旧）。
 */
object ResortInfoStore {

    /**
     * Twelve hours in milliseconds: 12 × 3,600,000 = 43,200,000.
     */
    private const val TTL = 12 * 3600_000L
    private val mem = HashMap<String, ResortInfo>()
    /**
     * memAt holds the fetch time of each mem entry; a key with no memAt counts as time 0 and
     * always fails the age check in get.
     */
    private val memAt = HashMap<String, Long>()

    /**
     * Trims and lowercases the name and appends the coordinates rounded to two decimals, so " Foo
     * ", 45.1234, 6.5678 gives "foo|45.12,6.57"; if either coordinate is null the suffix is "-".
     * Locale.US keeps the decimal separator a dot.
     */
    private fun keyOf(name: String, lat: Double?, lon: Double?): String =
        name.trim().lowercase() + "|" + if (lat != null && lon != null) "%.2f,%.2f".format(Locale.US, lat, lon) else "-"

    /**
     * The file name uses the hex hashCode of the key, not the key text.
     */
    private fun fileOf(ctx: Context, key: String) =
        File(ctx.filesDir, "rinfo_" + Integer.toHexString(key.hashCode()) + ".json")

    /** 同步读内存/文件缓存（可能为 null）。 */
    fun cached(ctx: Context, name: String, lat: Double?, lon: Double?): ResortInfo? {
        val key = keyOf(name, lat, lon)
        mem[key]?.let { return it }
        val f = fileOf(ctx, key)
        if (!f.exists()) return null
        // Any read or parse error returns null instead of throwing; a successful read goes into
        // mem without a timestamp.
        return runCatching {
            val o = JSONObject(f.readText())
            parse(o.getJSONObject("resort"), o.optLong("updatedAt")).also { mem[key] = it }
        }.getOrNull()
    }

    /** 取概览（缓存过期则联网刷新；失败保留旧）。命不中返 null。 */
    suspend fun get(ctx: Context, name: String, lat: Double?, lon: Double?): ResortInfo? {
        val key = keyOf(name, lat, lon)
        // Memory hits younger than the TTL are returned directly.
        mem[key]?.let { if (System.currentTimeMillis() - (memAt[key] ?: 0L) < TTL) return it }
        val f = fileOf(ctx, key)
        var stale: ResortInfo? = null
        var fresh = false
        if (f.exists()) {
            runCatching {
                val o = JSONObject(f.readText())
                // A missing fetchedAt reads as 0, so that file entry counts as stale.
                val at = o.optLong("fetchedAt")
                stale = parse(o.getJSONObject("resort"), o.optLong("updatedAt")).also { mem[key] = it; memAt[key] = at }
                fresh = System.currentTimeMillis() - at < TTL
            }
        }
        if (fresh) return stale
        // Network errors are swallowed, so a failure falls through to the stale copy.
        val fetched = runCatching { Api.resortInfo(name, lat, lon) }.getOrNull()
        if (fetched != null) {
            mem[key] = fetched
            memAt[key] = System.currentTimeMillis()
            // A failed file write is ignored, and the memory entry still serves this process.
            runCatching {
                f.writeText(JSONObject()
                    .put("fetchedAt", System.currentTimeMillis())
                    .put("updatedAt", fetched.updatedAt)
                    .put("resort", toJson(fetched)).toString())
            }
            return fetched
        }
        return stale                                               // 联网失败：保留旧的
    }

    private fun parse(o: JSONObject, updatedAt: Long): ResortInfo {
        // Stats become null when pistes, lifts and both lengths are all zero, even if difficulty
        // counts are set.
        val st = o.optJSONObject("stats")?.let {
            ResortStats(it.optInt("pistes"), it.optInt("lifts"),
                it.optDouble("totalKm", 0.0), it.optDouble("longestKm", 0.0),
                it.optInt("beginner"), it.optInt("intermediate"), it.optInt("advanced"))
        }?.takeIf { it.hasAny }
        return ResortInfo(
            slug = o.optString("slug"), zh = o.optString("zh"), en = o.optString("en"),
            intro = o.optString("intro"), cc = o.optString("cc"),
            lat = o.optDouble("lat", 0.0), lon = o.optDouble("lon", 0.0),
            stats = st, webUrl = o.optString("webUrl"), updatedAt = updatedAt)
    }

    /**
     * Writes the keys that parse reads; updatedAt sits beside the resort object, and stats is left
     * out when null.
     */
    private fun toJson(i: ResortInfo): JSONObject = JSONObject().apply {
        put("slug", i.slug); put("zh", i.zh); put("en", i.en); put("intro", i.intro)
        put("cc", i.cc); put("lat", i.lat); put("lon", i.lon); put("webUrl", i.webUrl)
        i.stats?.let { st ->
            put("stats", JSONObject()
                .put("pistes", st.pistes).put("lifts", st.lifts)
                .put("totalKm", st.totalKm).put("longestKm", st.longestKm)
                .put("beginner", st.beginner).put("intermediate", st.intermediate).put("advanced", st.advanced))
        }
    }
}
