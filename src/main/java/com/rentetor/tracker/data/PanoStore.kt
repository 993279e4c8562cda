package com.rentetor.tracker.data

import android.content.Context
import com.rentetor.tracker.account.Api
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 单球全景（equirectangular）的本地资源管理：下载/缓存 pano.jpg + pano.grid.json + pano.meta.json。
 *  fetchSmall（不带 Referer）取 meta（判断新鲜度），Api.downloadFast 下大文件，
 *  packs/<slug>/<file>，progress 带 UI 映射，has()/meta()/version。 */
object PanoStore {
    /**
     * Maps each slug to the time of its last bump; a fresh map is assigned on every change so
     * collectors of the StateFlow see a new value.
     */
    val version = MutableStateFlow<Map<String, Long>>(emptyMap())

    fun metaFile(ctx: Context, slug: String) = File(ctx.filesDir, "packs/$slug/pano.meta.json")
    fun gridFile(ctx: Context, slug: String) = File(ctx.filesDir, "packs/$slug/pano.grid.json")
    fun imageFile(ctx: Context, slug: String) = File(ctx.filesDir, "packs/$slug/pano.jpg")

    fun has(ctx: Context, slug: String): Boolean {
        val m = metaFile(ctx, slug)
        val g = gridFile(ctx, slug)
        val i = imageFile(ctx, slug)
        // Completeness is judged only by file sizes (meta over 20 bytes, grid over 10000, image
        // over 50000), not by parsing the contents.
        return m.exists() && m.length() > 20 && g.exists() && g.length() > 10000 && i.exists() && i.length() > 50000
    }

    fun meta(ctx: Context, slug: String): PanoMeta? {
        val f = metaFile(ctx, slug)
        if (!f.exists()) return null
        // A malformed or unreadable meta file yields null instead of throwing.
        return runCatching { PanoMeta.parse(JSONObject(f.readText())) }.getOrNull()
    }

    private fun url(slug: String, name: String): String = "/covers/packs/$slug/$name"

    // 小文件 GET（无 Referer），依次尝试各 base，返回首个以 "{" 开头的文本。
    // 对所有 baseUrl 兜底。
    private fun fetchSmall(url: String, timeoutMs: Int = 8000): String? {
        // The configured base is tried first, then the two fixed mirrors; blanks are dropped and
        // duplicates removed, so a base equal to a mirror is tried once.
        val bases = listOf(Api.baseUrl().trimEnd('/'), "https://mirror-one.example", "https://mirror-two.example").filter { it.isNotBlank() }.distinct()
        for (base in bases) {
            // An absolute URL ignores the base, so it is simply retried once per base.
            val full = if (url.startsWith("http")) url else base + url
            val text = runCatching {
                val conn = (URL(full).openConnection() as HttpURLConnection).apply {
                    connectTimeout = timeoutMs; readTimeout = timeoutMs; instanceFollowRedirects = true
                }
                // Reading responseCode sends the request; an error status makes inputStream throw,
                // which runCatching turns into null so the loop moves to the next base.
                conn.responseCode
                conn.inputStream.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192).readText() }
            }.getOrNull()
            if (!text.isNullOrBlank() && text.trimStart().startsWith("{")) return text
        }
        return null
    }

    /** 仅取远端 meta，用于比对 */
    suspend fun remoteMeta(slug: String): PanoMeta? = withContext(Dispatchers.IO) {
        val txt = fetchSmall(url(slug, "pano.meta.json")) ?: return@withContext null
        runCatching { PanoMeta.parse(JSONObject(txt)) }.getOrNull()
    }

    /** 远端是否存在 pano */
    suspend fun existsRemote(slug: String): Boolean = remoteMeta(slug) != null

    /** 本地是否需要更新（远端 meta.created 变了 或 本地不完整） */
    suspend fun needsUpdate(ctx: Context, slug: String): Boolean {
        // Without a reachable remote meta this reports no update, so being offline never starts a
        // download.
        val remote = remoteMeta(slug) ?: return false
        if (!has(ctx, slug)) return true
        val local = meta(ctx, slug) ?: return true
        return remote.created != local.created
    }

    /** 下载全景三件套到 files/packs/<slug>/，进度映射到 UI 百分比（0..1） */
    suspend fun download(ctx: Context, slug: String, onProgress: (Float) -> Unit = {}): Boolean {
        val dir = File(ctx.filesDir, "packs/$slug"); dir.mkdirs()
        // 数据量大头在 jpg；三件套总进度按权重映射到 0..1
        val items = listOf("pano.meta.json", "pano.grid.json", "pano.jpg")
        // The weights add up to 1.0, so finishing all three files reports exactly 1.
        val weights = listOf(0.01f, 0.30f, 0.69f)
        var acc = 0f
        for ((idx, name) in items.withIndex()) {
            val dst = File(dir, name)
            // Any existing file over 10000 bytes is kept and its weight credited at once; a
            // smaller one is downloaded again.
            if (dst.exists() && dst.length() > 10000) { acc += weights[idx]; onProgress(acc.coerceIn(0f, 1f)); continue }
            var totalBytes = 0L
            val u = url(slug, name)
            val ok = if (name == "pano.meta.json") Api.downloadSmall(u, dst)
            else Api.downloadFast(u, dst, { totalBytes = it }, { got ->
                val cur = if (totalBytes > 0) got.toFloat() / totalBytes else got.toFloat() / 1_000_000f
                onProgress((acc + weights[idx] * cur.coerceIn(0f, 1f)).coerceIn(0f, 1f))
            })
            // The first failed file ends the download; files already written stay on disk.
            if (!ok) return false
            acc += weights[idx]; onProgress(acc.coerceIn(0f, 1f))
        }
        // Success means that has() passes afterwards, so undersized files return false and skip
        // the bump.
        val done = has(ctx, slug)
        if (done) bump(slug)
        return done
    }

    fun bump(slug: String) { version.value = version.value + (slug to System.currentTimeMillis()) }

    fun clear(ctx: Context, slug: String) {
        // Delete failures are ignored, and the directory itself is left in place.
        listOf("pano.meta.json", "pano.grid.json", "pano.jpg").forEach { runCatching { File(ctx.filesDir, "packs/$slug/$it").delete() } }
        // Bumping after deletion lets observers notice that the pano is gone.
        bump(slug)
    }
}
