package com.rentetor.tracker.util

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * In-app UI language:
 *   - "auto": follow device — Chinese if the system is zh, else English
 *   - "en":   English
 *   - "zh":   Chinese
 * The choice is stored in SharedPreferences.
 */
object Lang {
    const val AUTO = "auto"
    const val EN = "en"
    const val ZH = "zh"

    /**
     * L() may run on any thread, so writes must be visible to all threads. Until init runs, this
     * stays false and text is Chinese.
     */
    @Volatile
    var en = false
        private set

    fun mode(ctx: Context): String =
        prefs(ctx).getString("lang", AUTO) ?: AUTO

    fun init(ctx: Context) {
        en = when (mode(ctx)) {
            EN -> true
            ZH -> false
            else -> !java.util.Locale.getDefault().language.equals("zh", ignoreCase = true)
        }
    }

    fun set(ctx: Context, mode: String) {
        prefs(ctx).edit().putString("lang", mode).apply()
        // Updates the in-memory flag at once, while apply() writes prefs in the background.
        init(ctx)
    }

    val tag: String
        get() = if (en) "en" else "zh-CN"

    val locale: Locale
        get() = if (en) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("lang", Context.MODE_PRIVATE)
}

/** Inline bilingual string — picks by the in-app language (see [Lang]). */
fun L(zh: String, en: String): String = if (Lang.en) en else zh
