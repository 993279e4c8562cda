/*
 * Loads a catalogue of bundled ski resorts from a JSON index in assets, keeps it in memory, and
 * turns entries into stored Room resorts. install reuses a stored resort closer than 1500 to the
 * entry or inserts a new one. If the entry has a bundled track, it copies that track into
 * filesDir/osm under the resort id and saves its path and line count. attachIfAvailable does the
 * same copy for a stored resort that has no track, using the nearest mapped entry from the cached
 * index.
 */
package com.rentetor.tracker.osm

import android.content.Context
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.util.Lang
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 内置雪场库：雪场目录打包在 assets/resorts/。轨迹数据只为「有完整雪道数据、适合做轨迹识别」
 * 的雪场打包，其余雪场只列名录供搜索。
 *
 * 一键下载 = 复制目录条目到 Room 的 resorts 表、把已收录的轨迹
 * 写进应用私有目录，并自动关联。
 */
object BuiltinResorts {
    /**
     * name and altName are computed on every read from Lang.en, so they follow the current app
     * language.
     */
    class Entry(
        val id: String,
        private val zhName: String,
        private val enName: String?,
        private val zhAlt: String?,
        val countryCode: String,
        val lat: Double,
        val lon: Double,
        val radiusKm: Double,
        val pistes: Int,
        val lifts: Int,
        val file: String?,          // 轨迹文件在 assets 中的路径；null 表示只有名录
        val famous: Boolean,
    ) {
        /** 按应用语言取显示名（英文界面优先英文名，没有则回退中文名） */
        val name: String
            get() = if (Lang.en && enName != null) enName else zhName

        /** 是否有打包轨迹——必须有内容（雪道+索道>0），否则当只有名录。 */
        val hasMap: Boolean get() = file != null && pistes + lifts > 0

        /** 英文界面时把中文名列为别名（方便中文用户在英文模式仍能搜到） */
        val altName: String?
            get() = if (Lang.en && enName != null) {
                (listOf(zhName) + (zhAlt ?: "").split(" / "))
                    .filter { it.isNotBlank() && it != enName }.distinct()
                    .joinToString(" / ").takeIf { it.isNotBlank() }
            } else zhAlt
    }

    class Index(val dataDate: String, val entries: List<Entry>)

    /**
     * Set after the first load, including the empty fallback, so a failed parse is not retried
     * while the process lives.
     */
    @Volatile private var cache: Index? = null

    /**
     * 索引随应用资源内置，全应用共享同一内存副本；解析失败时返回空索引。
     */
    suspend fun index(ctx: Context): Index = withContext(Dispatchers.IO) {
        cache ?: runCatching {
            val json = ctx.assets.open("resorts/index.json").bufferedReader().use { it.readText() }
            val o = JSONObject(json)
            val arr = o.getJSONArray("resorts")
            // A missing "date" gives an empty string.
            Index(o.optString("date"), (0 until arr.length()).map { i ->
                val r = arr.getJSONObject(i)
                // With {"name":"A","zh":"B"}, zhName is B, enName is A and zhAlt is A. Without
                // "zh", zhName is A and enName is null unless "en" is given.
                Entry(
                    id = r.getString("id"),
                    zhName = r.optString("zh").ifBlank { r.getString("name") },
                    enName = r.optString("en").takeIf { it.isNotBlank() }
                        ?: if (r.optString("zh").isNotBlank()) r.getString("name") else null,
                    zhAlt = buildList {
                        if (r.optString("zh").isNotBlank()) add(r.getString("name"))
                        add(r.optString("alt"))
                    }.filter { it.isNotBlank() }.joinToString(" / ").takeIf { it.isNotBlank() },
                    countryCode = r.getString("cc"),
                    lat = r.getDouble("lat"), lon = r.getDouble("lon"),
                    radiusKm = r.optDouble("r", 3.0),
                    pistes = r.optInt("p"), lifts = r.optInt("l"),
                    file = r.optString("f").takeIf { it.isNotBlank() },
                    famous = r.optBoolean("famous"),
                )
            })
        }.getOrElse { Index("", emptyList()) }.also { cache = it }
    }

    /** 下载并关联：已有同位置的雪场就直接用它，否则插入 Room；有轨迹时复制到应用私有目录。 */
    suspend fun install(ctx: Context, e: Entry): Resort = withContext(Dispatchers.IO) {
        val db = SkiApp.db
        // Takes the first stored resort within range, not the nearest one; distance uses the same
        // unit as the radiusKm*1000 test below.
        val existing = db.resorts().all().firstOrNull { GeoMath.distance(it.lat, it.lon, e.lat, e.lon) < 1500 }
        // insert returns the new row id, which is copied in so the track file name below can use
        // it.
        var resort = existing ?: Resort(
            name = e.name, countryCode = e.countryCode, lat = e.lat, lon = e.lon, radiusKm = e.radiusKm
        ).let { it.copy(id = db.resorts().insert(it)) }

        if (e.hasMap) {
            val dir = File(ctx.filesDir, "osm").apply { mkdirs() }
            // The name depends only on the resort id, so installing again overwrites the earlier
            // copy.
            val out = File(dir, "resort_${resort.id}.json")
            // hasMap has already checked that file is non-null.
            ctx.assets.open(e.file!!).use { input -> out.outputStream().use { input.copyTo(it) } }
            resort = resort.copy(osmFile = out.absolutePath, osmUpdatedAt = System.currentTimeMillis(),
                osmLineCount = e.pistes + e.lifts)
            // Only rows that received a track are updated; otherwise the existing or newly
            // inserted row is returned as it is.
            db.resorts().update(resort)
        }
        resort
    }

    /**
     * 已有「只有名录」的雪场时，若目录中附近有带轨迹的雪场就自动补上。
     */
    suspend fun attachIfAvailable(ctx: Context, r: Resort): Resort {
        // Returns early, without loading the index.
        if (r.osmFile != null) return r
        // For an entry with radiusKm 3 the limit is 4500. Candidates at 4000 and 2000 both pass
        // and the 2000 one wins; if none pass, r is returned unchanged.
        val hit = index(ctx).entries.filter { it.hasMap }
            .map { it to GeoMath.distance(r.lat, r.lon, it.lat, it.lon) }
            .filter { it.second < it.first.radiusKm * 1000 + 1500 }
            .minByOrNull { it.second }?.first ?: return r
        // index already switches to IO on its own; this block moves the file copy and the database
        // update there too.
        return withContext(Dispatchers.IO) {
            val dir = File(ctx.filesDir, "osm").apply { mkdirs() }
            val out = File(dir, "resort_${r.id}.json")
            ctx.assets.open(hit.file!!).use { input -> out.outputStream().use { input.copyTo(it) } }
            val u = r.copy(osmFile = out.absolutePath, osmUpdatedAt = System.currentTimeMillis(),
                osmLineCount = hit.pistes + hit.lifts)
            SkiApp.db.resorts().update(u)
            u
        }
    }
}
