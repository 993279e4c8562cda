/*
 * Keeps two map display switches in the private "map_prefs" SharedPreferences, and both default to
 * on. Setters use apply(), so reads see the new value in memory at once while the disk write
 * finishes later. attribution returns the first downloaded pack's manifest text that is non-blank
 * in either language, checking packs in the order PackStore.downloaded gives.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.SharedPreferences
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.util.Lang

/** 地图显示开关,跨页面记住(地名大字 / 缆车图标) */
object MapPrefs {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("map_prefs", Context.MODE_PRIVATE)
    fun labels(ctx: Context): Boolean = prefs(ctx).getBoolean("labels", true)
    fun setLabels(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("labels", v).apply()
    fun lifts(ctx: Context): Boolean = prefs(ctx).getBoolean("lifts", true)
    fun setLifts(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("lifts", v).apply()

    /** 实际生效的地图署名:优先用已下载的离线地图包自带的 attribution 字段
     *  (中英按当前语言取,缺一种就回退另一种);否则用地形/OSM 兜底文案。 */
    fun attribution(ctx: Context): String {
        for (m in PackStore.downloaded(ctx)) {
            // A null manifest or a missing field becomes an empty string, so that pack is skipped
            // unless the other language has text.
            val zh = m.manifest?.attribution.orEmpty()
            val en = m.manifest?.attributionEn.orEmpty()
            val lbl = if (Lang.en) en.ifBlank { zh } else zh.ifBlank { en }
            if (lbl.isNotBlank()) return lbl
        }
        // Used when no downloaded pack supplies text, including when no packs are downloaded at
        // all.
        return "\u5730\u5f62\uff1aMapzen / AWS Terrain Tiles\uff08SRTM, GMTED2010\uff09\u00b7 \u96ea\u9053\uff1a\u00a9 OpenStreetMap contributors\uff08ODbL\uff09"
    }
}
