/*
 * Keeps two timestamped resort choices in a private preferences file and combines them with the
 * caller's recording state, live position and session history to pick one resort. notePresence and
 * noteBrowse write these choices, and lastPresence and lastBrowse read them back as (time, id)
 * pairs that resolve compares by time. Nothing is cached, so every call rereads the stored values.
 */
package com.rentetor.tracker.data

import android.content.Context
import android.content.SharedPreferences
import com.rentetor.tracker.geo.GeoMath

/**
 * 按以下顺序挑选"当前雪场"：
 *   - 录制中的 recordingResortId
 *   - 实时定位 live 落在某雪场半径内 → 由调用方传入
 *   - 最近一次定位命中（presence）与最近一次手动浏览（browse）中较新的那个
 *   - 最近一次会话的 resortId
 *   - 名称含"万龙"/"Wanlong"的雪场，再不行取第一个
 */
object CurrentResort {
    private fun sharedPrefs(ctx: Context) = ctx.getSharedPreferences("current_resort", Context.MODE_PRIVATE)

    fun notePresence(ctx: Context, resortId: Long) {
        sharedPrefs(ctx).edit()
            .putLong("presence_id", resortId)
            .putLong("presence_at", System.currentTimeMillis())
            .apply()
    }

    fun noteBrowse(ctx: Context, resortId: Long) {
        sharedPrefs(ctx).edit()
            .putLong("browse_id", resortId)
            .putLong("browse_at", System.currentTimeMillis())
            .apply()
    }

    private fun last(ctx: Context, idKey: String, atKey: String): Pair<Long, Long>? {
        val id = sharedPrefs(ctx).getLong(idKey, 0L)
        val at = sharedPrefs(ctx).getLong(atKey, 0L)
        // A zero id or zero timestamp counts as never stored, so either one missing yields null;
        // time comes first in the pair so callers can order by it.
        return if (id > 0 && at > 0) at to id else null
    }

    fun lastPresence(ctx: Context): Pair<Long, Long>? = last(ctx, "presence_id", "presence_at")
    fun lastBrowse(ctx: Context): Pair<Long, Long>? = last(ctx, "browse_id", "browse_at")

    fun resolve(
        ctx: Context,
        resorts: List<Resort>,
        recordingResortId: Long?,
        live: Pair<Double, Double>?,
        sessions: List<RideSession>,
    ): Resort? {
        if (resorts.isEmpty()) return null
        resolveById(resorts, recordingResortId)?.let { return it }
        if (live != null) {
            val (lat, lon) = live
            val hit = resorts.firstOrNull { r ->
                GeoMath.distance(lat, lon, r.lat, r.lon) <= (r.radiusKm * 1000)
            }
            if (hit != null) return hit
        }
        // The later timestamp wins, so a browse at 2000 beats a presence at 1000; a stored id
        // missing from the list falls through to the next step.
        val best = listOfNotNull(lastPresence(ctx), lastBrowse(ctx))
            .maxByOrNull { it.first }
            ?.second
        resolveById(resorts, best)?.let { return it }
        sessions.asSequence()
            .filter { it.resortId != null }
            .sortedByDescending { it.startTime }
            .firstOrNull()
            ?.let { resolveById(resorts, it.resortId) }
            ?.let { return it }
        resorts.firstOrNull { it.name.contains("万龙") || it.name.contains("Wanlong", ignoreCase = true) }
            ?.let { return it }
        return resorts.firstOrNull()
    }

    private fun resolveById(list: List<Resort>, id: Long?): Resort? =
        id?.let { wanted -> list.firstOrNull { it.id == wanted } }
}
