/*
 * Keeps a list of points of interest for each slug as JSON text in private shared preferences, one
 * entry per slug. Every change reads the whole list through list, edits it in memory and writes it
 * back through save, which serializes it with toJson.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.SharedPreferences

import com.rentetor.tracker.data.PackPoi

import org.json.JSONArray
import org.json.JSONObject

object PoiLocal {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("poi_local", Context.MODE_PRIVATE)

    public fun list(ctx: Context, slug: String): List<PackPoi> =
        runCatching {
            // A slug never saved gives an empty list, and any JSON parse error is caught and
            // turned into an empty list as well.
            val raw = prefs(ctx).getString(slug, null) ?: return@runCatching emptyList<PackPoi>()
            val arr = JSONArray(raw)
            val out = mutableListOf<PackPoi>()
            for (i in 0..(arr.length() - 1)) {
                // Entries that are not objects are skipped; optString fills missing text fields
                // with an empty string and optDouble fills missing coordinates with NaN.
                val o = arr.optJSONObject(i) ?: continue
                out.add(PackPoi(
                    name = o.optString("name"),
                    nameEn = o.optString("nameEn"),
                    kind = o.optString("kind"),
                    lat = o.optDouble("lat"),
                    lon = o.optDouble("lon"),
                ))
            }
            out
        }
            .getOrDefault(emptyList())

    public fun add(ctx: Context, slug: String, p: PackPoi) {
        save(ctx, slug, list(ctx, slug).plus(p))
    }

    public fun remove(ctx: Context, slug: String, i: Int) {
        val l = list(ctx, slug).toMutableList()
        // An index outside the list leaves storage untouched, for example i = 3 on a three-item
        // list.
        if (i in 0..<l.size) {
            l.removeAt(i)
            save(ctx, slug, l)
        }
    }

    private fun save(ctx: Context, slug: String, all: List<PackPoi>) {
        // apply writes to disk asynchronously, while later reads from the same preferences see the
        // new value at once.
        prefs(ctx).edit().putString(slug, toJson(all)).apply()
    }

    public fun toJson(all: List<PackPoi>): String {
        val arr = JSONArray()
        for (p in all) {
            arr.put(
                JSONObject()
                    .put("name", p.name)
                    .put("nameEn", p.nameEn)
                    .put("kind", p.kind)
                    .put("lat", p.lat)
                    .put("lon", p.lon),
            )
        }
        return arr.toString(1)
    }
}
