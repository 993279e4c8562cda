/*
 * Fetches JSON terrain metadata for a point, loads the PNG it names from the local cache or the
 * server, and decodes each pixel into an elevation grid. load runs on the IO dispatcher and uses
 * get for both requests; every failure ends in null rather than an exception.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.rentetor.tracker.util.Lang
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 地形：按中心点向服务器请求 Terrain-RGB，解码为高度格网 [Terrain]，本地缓存。
 * 失败返回 null。
 */
object TerrainStore {
    private const val HOST = "https://terrain.example"

    /**
     * Returns the body only for HTTP 200. Any other status or any thrown error gives null, and the
     * connection is always disconnected.
     */
    private fun get(url: String): ByteArray? {
        var c: HttpURLConnection? = null
        return try {
            c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 30_000
            if (c.responseCode != 200) return null
            c.inputStream.use { it.readBytes() }
        } catch (t: Throwable) { null } finally { c?.disconnect() }
    }

    /** 取中心点地形。失败 null。 */
    suspend fun load(ctx: Context, lat: Double, lon: Double): Terrain? = withContext(Dispatchers.IO) {
        val lang = if (Lang.en) "en" else "zh"
        val apiUrl = "$HOST/api/terrain?lat=%.5f&lon=%.5f&lang=%s".format(
            Locale.US, lat, lon, lang)
        val metaData = get(apiUrl) ?: return@withContext null
        val meta = runCatching { JSONObject(String(metaData)) }.getOrNull() ?: return@withContext null
        // Slashes become underscores so the key names a single file directly inside the terrain
        // cache directory.
        val key = meta.optString("key").replace("/", "_"); if (key.isBlank()) return@withContext null
        val b = meta.optJSONArray("bbox") ?: return@withContext null
        if (b.length() != 4) return@withContext null
        var png = meta.optString("png"); if (png.isBlank()) return@withContext null

        val cache = File(ctx.cacheDir, "terrain").apply { mkdirs() }
        val f = File(cache, "$key.png")
        // A cached file is reused without re-fetching. A download is cached only when get
        // succeeds.
        val bytes = if (f.exists()) f.readBytes() else {
            if (!png.startsWith("http")) png = HOST + png
            get(png)?.also { f.writeBytes(it) }
        } ?: return@withContext null

        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // 关键：关闭密度缩放与预乘，保证格网尺寸与像素值等于原图
            inScaled = false
            inPremultiplied = false
        }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@withContext null
        // Only square images of at least 2x2 are accepted, because the grid is built as n by n.
        if (bmp.width != bmp.height || bmp.width < 2) return@withContext null
        val n = bmp.width; val px = IntArray(n * n)
        bmp.getPixels(px, 0, n, 0, 0, n, n)
        val e = FloatArray(px.size)
        for (k in px.indices) {
            val p = px[k]
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val bb = p and 0xFF
            // Red and green give the integer part and blue adds a fraction before the offset is
            // subtracted; for example, r=128, g=10, b=128 gives 10.5.
            e[k] = (r * 256 + g + bb / 256.0f) - 32768f
        }
        // The four bbox values are passed in array order.
        Terrain(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3), n, e,
            meta.optString("attribution"))
    }
}
