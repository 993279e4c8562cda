package com.rentetor.tracker.ui

import android.content.Context
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackOverlay
import com.rentetor.tracker.data.PackStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The overlay pack's lines file, or null when it has no slug, no file, or the file does not parse. */
internal suspend fun loadPackLines(overlay: PackOverlay, ctx: Context): PackLines? = withContext(Dispatchers.IO) {
    val slug = overlay.slug ?: return@withContext null
    runCatching { PackStore.linesFile(ctx, slug).takeIf { it.exists() }?.let { PackLines.parse(JSONObject(it.readText())) } }.getOrNull()
}
