package com.rentetor.tracker.tracking

import android.content.Context
import org.json.JSONObject

/** Resolves announcement line keys to their text from assets/voice/lines.json, cached per language. */
object AnnounceText {
    private val cache = HashMap<String, Map<String, String>?>()

    /**
     * The cache is a plain HashMap, so concurrent callers must be serialized.
     */
    @Synchronized
    fun lines(ctx: Context, lang: String): Map<String, String>? = cache.getOrPut(lang) {
        runCatching {
            val o = ctx.assets.open("voice/lines.json").bufferedReader().use { it.readText() }
                .let { JSONObject(it).getJSONObject(lang) }
            val m = LinkedHashMap<String, String>()
            o.keys().forEach { m[it] = o.getString(it) }
            m
        }.getOrNull()
    }

    fun text(ctx: Context, keys: List<String>, lang: String): String? {
        val map = lines(ctx, lang) ?: return null
        // One unknown key makes the whole text null; sentence breaks are dropped.
        val parts = keys.filter { it != "|" }.map { map[it] ?: return null }
        // English pieces are joined with spaces, Chinese pieces with no separator.
        return parts.joinToString(if (lang == "en") " " else "")
    }
}
