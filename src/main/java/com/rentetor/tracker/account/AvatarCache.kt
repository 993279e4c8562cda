package com.rentetor.tracker.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Avatars and cover images, fetched once and kept in memory by absolute URL. */
object AvatarCache {
    private val mem = LruCache<String, Bitmap>(64)

    private fun key(url: String?): String? = url?.takeIf { it.isNotBlank() && it != "null" }
        ?.let { if (it.startsWith("http")) it else Api.baseUrl() + it }

    fun cached(url: String?): Bitmap? = key(url)?.let { mem.get(it) }

    /** The image at [url]; null when it has none or can't be fetched. */
    suspend fun load(url: String?): Bitmap? {
        val k = key(url) ?: return null
        mem.get(k)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                Api.http.newCall(Request.Builder().url(k).build()).execute().use { r ->
                    if (!r.isSuccessful) null
                    else r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()?.also { mem.put(k, it) }
        }
    }
}
