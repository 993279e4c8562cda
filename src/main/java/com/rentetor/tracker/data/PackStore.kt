/*
 * Keeps offline map packs on disk, one directory per slug, and downloads them from the server.
 * Reads go through pick, which prefers the internal directory and falls back to external storage.
 * All writes go to the internal directory. A pack is accepted by file sizes (has), then by
 * manifest slug (usable), and compared against the server manifest (needsUpdate). download
 * serialises work per slug through the shared locks map: it fetches and stores the manifest first,
 * then fetches each listed file and optional pano files, reporting estimated byte progress.
 */
package com.rentetor.tracker.data

import com.rentetor.tracker.account.Api
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** 下载到本地的离线包：manifest.json、map.png、lines.json + 可选 pano.jpg / pano.grid.json。
 */
object PackStore {

    /** 每个 slug 一把互斥锁，同一个包的下载串行执行。 */
    private val locks = java.util.concurrent.ConcurrentHashMap<String, Mutex>()

    /**
     * Always the internal directory, so fetchManifest, downloadLocked and clear write only there,
     * even when pick reads an external copy.
     */
    fun dir(ctx: android.content.Context, slug: String): File = internalDir(ctx, slug)

    private fun internalDir(ctx: android.content.Context, slug: String) = File(ctx.filesDir, "packs/$slug")
    private fun externalDir(ctx: android.content.Context, slug: String): File {
        // If external storage is unavailable, the base falls back to filesDir, and the external
        // path then equals the internal one.
        val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(base, "packs/$slug")
    }

    /** 内置目录里有非空文件就用内置，否则用外置目录的同名文件。 */
    private fun pick(ctx: android.content.Context, slug: String, name: String): File {
        val a = File(internalDir(ctx, slug), name)
        // An empty internal file counts as absent. The external file is returned even if it does
        // not exist, so callers still check exists().
        if (a.exists() && a.length() > 0) return a
        return File(externalDir(ctx, slug), name)
    }

    fun pngFile(ctx: android.content.Context, slug: String): File = pick(ctx, slug, "map.png")
    fun linesFile(ctx: android.content.Context, slug: String): File = pick(ctx, slug, "lines.json")

    /** 本地包完整性：png + lines.json 必须真实存在、大小正常。 */
    fun has(ctx: android.content.Context, slug: String): Boolean {
        val png = pngFile(ctx, slug)
        // The PNG must be larger than 50,000 bytes and lines.json larger than 200 bytes. A PNG of
        // exactly 50,000 bytes fails.
        if (!png.exists() || png.length() <= 50_000) return false
        val lines = linesFile(ctx, slug)
        if (!lines.exists() || lines.length() <= 200) return false
        return true
    }

    /**
     * 包是否真能用：结构完整(has) + manifest 可读且 slug 对得上。
     * pano.jpg / pano.grid.json 是可选的，缺失不算包损坏。
     */
    fun usable(ctx: android.content.Context, slug: String): Boolean {
        if (!has(ctx, slug)) return false
        // A missing or unparsable manifest gives null, so the pack counts as unusable.
        val m = localManifest(ctx, slug) ?: return false
        return m.slug == slug
    }

    /**
     * 本地包是否落后于服务端。
     * 比较的是服务端 manifest 的 version（Api.packManifest）与本地 manifest 的 version。
     *
     * 2D 版本没变时再看 pano（3D 影像）是否需要更新，任一新就报需要更新。
     *
     * 本地没有 manifest → false
     * 服务端拉不到，或返回不 ok / slug 对不上 → false
     */
    suspend fun needsUpdate(ctx: android.content.Context, slug: String): Boolean {
        val local = localManifest(ctx, slug) ?: return false
        // This order means a pack with files but no manifest never reports an update. A manifest
        // with incomplete files reports one without any network call.
        if (!has(ctx, slug)) return true // manifest 在但文件不完整 → 需要重新下载
        // Any exception from the API call becomes null and ends as "not behind".
        val rows = runCatching { Api.packManifest(slug) }.getOrNull()
        val remoteVersion = rows?.optLong("version") ?: -1L
        // 拉取失败或服务端结果不可用 → 判"没落后"
        if (rows == null) return false
        // A missing slug reads as "", which never matches. A missing version reads as 0, so for
        // example local version 3 against remote 0 is not newer.
        if (!rows.optBoolean("ok") || rows.optString("slug") != slug) return false
        // manifest 版本（= 2D 底图版本）比本地新 → 落后
        if (remoteVersion > local.version) return true
        // 2D 版本没变，再看 3D 影像有没有更新
        return runCatching { PanoStore.needsUpdate(ctx, slug) }.getOrDefault(false)
    }

    /**
     * 服务端某线路包是不是还在（= 服务端还认不认这个 slug）。
     * 拉取失败或服务端没有该线路 → false。
     */
    suspend fun existsRemote(slug: String): Boolean {
        // Uses the same ok and slug test as needsUpdate, but needs no local files.
        val rows = runCatching { Api.packManifest(slug) }.getOrNull() ?: return false
        return rows.optBoolean("ok") && rows.optString("slug") == slug
    }

    /** 本地 manifest（没下载返回 null）。 */
    fun localManifest(ctx: android.content.Context, slug: String): PackManifest? {
        // Goes through pick, so the internal manifest wins over the external one. Read or JSON
        // errors give null.
        val f = pick(ctx, slug, "manifest.json"); if (!f.exists()) return null
        return runCatching { parse(JSONObject(f.readText())) }.getOrNull()
    }

    /** 拉取远端 manifest，解析成功时缓存到本地。 */
    suspend fun fetchManifest(ctx: android.content.Context, slug: String): PackManifest? {
        val row = runCatching { Api.packManifest(slug) }.getOrNull() ?: return null
        if (!row.optBoolean("ok")) return null
        // The file is written only after parsing succeeds. It holds the raw server row, so
        // localManifest later parses the same JSON. Write errors are swallowed, and the parsed
        // manifest is still returned.
        val m = runCatching { parse(row) }.getOrNull() ?: return null
        runCatching {
            dir(ctx, slug).mkdirs()
            File(dir(ctx, slug), "manifest.json").writeText(row.toString())
        }
        return m
    }

    /** 下载 manifest 全部文件到本地。onProgress 0..1 反映整体下载字节占比。 */
    suspend fun download(
        ctx: android.content.Context, slug: String,
        onProgress: (Float) -> Unit = {},
    ): Boolean = locks.getOrPut(slug) { Mutex() }.withLock { downloadLocked(ctx, slug, onProgress) }

    /**
     * Runs under the slug's mutex, so a second call for the same slug waits. It then skips files
     * already complete on disk.
     */
    private suspend fun downloadLocked(
        ctx: android.content.Context, slug: String,
        onProgress: (Float) -> Unit,
    ): Boolean {
        // This also rewrites the local manifest.json before any pack file is fetched.
        val m = fetchManifest(ctx, slug) ?: return false
        // manifest 里的 slug 必须对得上请求的
        if (m.slug != slug) return false
        val d = dir(ctx, slug); d.mkdirs()
        // 先取远端 pano meta，拿大小 + created。
        val remoteMeta = runCatching { PanoStore.remoteMeta(slug) }.getOrNull()
        // If the remote meta cannot be fetched, nothing is cleared, so existing 3D files survive
        // an offline attempt.
        val localMeta = PanoStore.meta(ctx, slug)
        // 远端 meta 的 created 与本地不同（或本地没有 meta）→ 清掉本地旧的 3D 影像
        if (remoteMeta != null && (localMeta == null || localMeta.created != remoteMeta.created)) {
            PanoStore.clear(ctx, slug)
        }
        // 组装下载任务：(文件名, URL, 预估字节, 是否 pano 可选)
        val tasks = ArrayList<Task>(m.files.size + 3)
        m.files.forEach { f -> tasks.add(Task(f.file, f.url, f.bytes, false)) }
        if (remoteMeta != null) {
            // The 611,500 equals the 1,500 and 610,000 estimates given to the meta and grid tasks
            // below.
            val grid = 611500L // pano.meta.json + pano.grid.json 的预估字节，从 pano 总量里扣掉
            // Remote 3,000,000 gives 2,388,500. Remote 0 gives 2,000,000 - 611,500 = 1,388,500.
            // Remote 500,000 gives -111,500, which is raised to 200,000.
            val panoBytes = ((if (remoteMeta.bytes > 0) remoteMeta.bytes else 2_000_000L) - grid).coerceAtLeast(200_000L)
            val base = "/covers/packs/$slug/"
            tasks.add(Task("pano.meta.json", "${base}pano.meta.json", 1500L, true))
            tasks.add(Task("pano.grid.json", "${base}pano.grid.json", 610_000L, true))
            tasks.add(Task("pano.jpg", "${base}pano.jpg", panoBytes, true))
        }
        // 总量按各任务预估字节求和，至少为 1
        var done = 0L
        // A var because onTotal corrects it during downloads. The floor of 1 avoids dividing by
        // zero when all estimates are 0.
        var totalBytes = tasks.sumOf { it.bytes }.coerceAtLeast(1L)
        fun report() { onProgress((done.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)) }
        report()

        // After one pano task fails, later pano tasks are skipped, but pano files already on disk
        // still count as done.
        var panoFatal = false

        for (t in tasks) {
            // A name that resolves outside the pack directory aborts the whole download.
            val out = fileIn(d, t.name) ?: return false
            // A required file must match the manifest size exactly, so 123,455 bytes against
            // 123,456 triggers a re-download. A pano file only needs more than 10,000 bytes.
            val already = out.exists() && (if (t.isPano) out.length() > 10_000 else out.length() == t.bytes)
            // Skipped files add their estimate, not their real length.
            if (already) { done += t.bytes; report(); continue }
            if (t.isPano && panoFatal) continue

            var expect = t.bytes
            // Estimates from 1 to 9,999 use downloadSmall without this timeout. The meta estimate
            // of 1,500 goes here. Estimates of 0 or 10,000 and above take the progress path.
            val ok: Boolean = if (t.bytes >= 1L && t.bytes < 10_000L) {
                // 小文件直接下载
                Api.downloadSmall(t.url, out)
            } else {
                // 大文件：带进度下载，150 秒内没完成视为失败
                withTimeoutOrNull(150_000L) {
                    // A timeout after 150 seconds yields null, which the elvis below turns into
                    // failure.
                    Api.downloadFast(
                        url = t.url, out = out,
                        onTotal = { total ->
                            if (total > 0 && total != expect) {
                                // For example, an estimate of 610,000 with a server total of
                                // 700,000 raises totalBytes by 90,000. The guard keeps totalBytes
                                // above done.
                                totalBytes += (total - expect); expect = total
                                if (totalBytes < done + 1L) totalBytes = done + 1L
                            }
                        },
                        onBytes = { d2 -> onProgress(((done + d2).toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)) },
                    )
                } ?: false
            }
            if (!ok) {
                // A failed pano task only blocks later pano tasks. A failed required file fails
                // the whole call.
                if (t.isPano) { panoFatal = true; continue } // 可选 3D 失败不丢 2D
                return false
            }
            // Adds the real length, which can differ from the estimate. The clamp in report keeps
            // progress within 0..1.
            done += out.length(); report()
        }
        // 本地有 3D 影像时更新其版本号
        if (PanoStore.has(ctx, slug)) com.rentetor.tracker.data.PanoStore.bump(slug)
        onProgress(1f)
        // The result comes from the size checks in has, not from the loop, so pano failures never
        // change it.
        return has(ctx, slug)
    }

    /**
     * Deletes only the internal directory and swallows errors. External copies stay, and pick may
     * still return them.
     */
    fun clear(ctx: android.content.Context, slug: String) { runCatching { dir(ctx, slug).deleteRecursively() } }

    /** 所有本地已有的包。同时扫描内置/外置，去重（slug 相同时取内置）。 */
    fun downloaded(ctx: android.content.Context): List<Local> {
        val dirs = mutableListOf<File>()

        val internal = File(ctx.filesDir, "packs")
        // Internal directories are listed before external ones, so distinctBy keeps the internal
        // entry when slugs repeat.
        if (internal.exists()) dirs.addAll(internal.listFiles()?.filter { it.isDirectory } ?: emptyList())

        val external = ctx.getExternalFilesDir(null)?.let { File(it, "packs") }
        if (external != null && external.exists()) dirs.addAll(external.listFiles()?.filter { it.isDirectory } ?: emptyList())

        return dirs.mapNotNull { d ->
            val png = File(d, "map.png"); if (!png.exists() || png.length() < 50_000) return@mapNotNull null
            // Missing files have length 0. manifest.json and pano.meta.json are not counted.
            val size = File(d, "map.png").length() +
                File(d, "lines.json").length() +
                File(d, "pano.jpg").length() +
                File(d, "pano.grid.json").length()
            // The list is later sorted by manifest version, newest first, with a missing manifest
            // counted as 0.
            Local(d.name, size, runCatching { localManifest(ctx, d.name) }.getOrNull(), PanoStore.has(ctx, d.name))
        }.distinctBy { it.slug }.sortedByDescending { it.manifest?.version ?: 0L }
    }

    data class Local(val slug: String, val bytes: Long, val manifest: PackManifest?, val has3D: Boolean = false)

    /**
     * bytes is an estimate that may be replaced during download. isPano marks tasks whose failure
     * is tolerated.
     */
    private data class Task(val name: String, val url: String, val bytes: Long, val isPano: Boolean)

    /** 包目录下的文件；解析后落在目录之外时返回 null。 */
    private fun fileIn(dir: File, name: String): File? {
        val base = dir.canonicalFile
        val f = File(base, name).canonicalFile
        /**
         * Canonical paths resolve ".." and links. Requiring the separator rejects the directory
         * itself and sibling names with the same prefix, such as "ab" versus "abc".
         */
        return if (f.path.startsWith(base.path + File.separator)) f else null
    }

    private fun parse(o: JSONObject): PackManifest {
        val bbox = o.optJSONObject("bbox"); val img = o.optJSONObject("image"); val files = o.optJSONArray("files"); val list = ArrayList<PackFile>()
        // A missing files array gives an empty list, and entries that are not objects are skipped.
        // Missing fields read as "" or 0.
        if (files != null) for (i in 0 until files.length()) { files.optJSONObject(i)?.let { list.add(PackFile(it.optString("file"), it.optString("url"), it.optLong("bytes"))) } }
        // Width and height become 2048 only when the whole image object is missing. A present
        // image without width gives 0.
        return PackManifest(
            slug = o.optString("slug"), version = o.optLong("version"), size = o.optLong("size"),
            west = bbox?.optDouble("west") ?: 0.0, south = bbox?.optDouble("south") ?: 0.0, east = bbox?.optDouble("east") ?: 0.0, north = bbox?.optDouble("north") ?: 0.0,
            width = img?.optInt("width") ?: 2048, height = img?.optInt("height") ?: 2048, files = list,
            zh = o.optString("zh"), en = o.optString("en"), attribution = o.optString("attribution"), attributionEn = o.optString("attributionEn"),
        )
    }
}
