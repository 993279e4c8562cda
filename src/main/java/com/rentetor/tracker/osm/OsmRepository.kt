/*
 * Fetches OpenStreetMap ski data from Overpass and place search results from Nominatim, caches the
 * raw JSON in app-private files, and turns it into lists of lines and stations. download builds a
 * bounding-box query and tries each endpoint in turn until one answers. It parses the body before
 * writing it to a per-resort file, drops the in-memory copy for that path, and stores the path and
 * line count on the resort row. load rereads that file and reuses a parsed copy while the file's
 * modification time is unchanged. skiAreas uses the same endpoint fallback for a whole country,
 * caches the raw reply per country code, and merges same-named areas that overlap.
 */
package com.rentetor.tracker.osm

import android.content.Context
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.util.L
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 从 Overpass API 下载并解析指定雪场的 OSM 数据。
 * 结果以单个大 JSON 文件缓存在内部存储，按雪场区分。
 */
object OsmRepository {

    /**
     * Sent as the User-Agent on every POST and GET made here.
     */
    private const val UA = "SkiTracker-Android/0.1 (personal ski tracking app)"

    /**
     * Tried in list order by download and skiAreas; a later endpoint is used only after the
     * earlier one threw, and the first 2xx body wins.
     */
    private val overpassEndpoints = listOf(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.private.coffee/api/interpreter",
        "https://maps.mail.ru/osm/tools/overpass/api/interpreter",
    )

    /** 单个雪场：名称 + 中心 + 覆盖半径(km) */
    data class SkiArea(val name: String, val altName: String?, val lat: Double, val lon: Double, val radiusKm: Double)

    /**
     * Formats the four GeoMath.bbox values with six decimals under Locale.US, so the separator
     * stays a dot on any device locale; they are used in the order bbox returns them. out geom
     * puts coordinates on every way, so no separate node lookup is needed.
     */
    fun buildQuery(lat: Double, lon: Double, radiusM: Double): String {
        val b = GeoMath.bbox(lat, lon, radiusM)
        val c = "%.6f,%.6f,%.6f,%.6f".format(Locale.US, b[0], b[1], b[2], b[3])
        return """
            [out:json][timeout:90];
            (
              way["piste:type"]($c);
              relation["piste:type"]($c);
              way["aerialway"]($c);
              node["aerialway"="station"]($c);
            );
            out geom;
        """.trimIndent()
    }

    /**
     * The resort radius is in km and is converted to metres for the bounding box.
     */
    suspend fun download(ctx: Context, resort: Resort): OsmData = withContext(Dispatchers.IO) {
        val query = buildQuery(resort.lat, resort.lon, resort.radiusKm * 1000.0)
        // Only the most recent failure is kept, so the error shown comes from the last endpoint
        // tried.
        var lastError: Exception? = null
        var text: String? = null
        for (endpoint in overpassEndpoints) {
            try {
                text = post(endpoint, "data=" + URLEncoder.encode(query, "UTF-8"))
                break
            } catch (e: Exception) {
                lastError = e
            }
        }
        // When every endpoint failed, the last exception is rethrown; the IllegalStateException is
        // reached only if no endpoint was tried at all.
        val body = text ?: throw lastError
            ?: IllegalStateException(L("下载失败", "Download failed"))

        // 校验可解析，再落盘缓存
        val data = parse(body)
        // One file per resort id; a new download overwrites the previous one.
        val dir = File(ctx.filesDir, "osm").apply { mkdirs() }
        val file = File(dir, "resort_${resort.id}.json")
        file.writeText(body)
        // Removing the parsed entry stops load from returning data parsed from the previous file
        // at this path.
        synchronized(cache) { cache.remove(file.absolutePath) }

        val dao = SkiApp.db.resorts()
        // The line count includes lines rebuilt from relation members, not only standalone ways.
        dao.update(resort.copy(osmFile = file.absolutePath, osmUpdatedAt = System.currentTimeMillis(),
            osmLineCount = data.lines.size))
        data
    }

    /**
     * Keyed by absolute file path; the value pairs the file's lastModified at parse time with the
     * parsed data. Access is synchronized because download and load run on IO threads.
     */
    private val cache = HashMap<String, Pair<Long, OsmData>>()

    /** 读取该雪场的已缓存数据；未下载返回 null */
    suspend fun load(resort: Resort?): OsmData? = withContext(Dispatchers.IO) {
        // Returns null for a null resort or for a resort that has never been downloaded.
        val path = resort?.osmFile ?: return@withContext null
        val file = File(path)
        if (!file.exists()) return@withContext null
        val stamp = file.lastModified()
        // The cached copy is used only when its stamp equals the current lastModified; otherwise
        // the file is reparsed.
        synchronized(cache) { cache[path] }?.let { (s, d) -> if (s == stamp) return@withContext d }
        // A file that cannot be read or parsed yields null instead of an exception, and nothing is
        // cached for it.
        val parsed = runCatching { parse(file.readText()) }.getOrNull()
        if (parsed != null) synchronized(cache) { cache[path] = stamp to parsed }
        parsed
    }

    // ---- 解析 ----
    private val validLifts = setOf(
        "cable_car", "gondola", "mixed_lift",                       // 缆车/索道
        "chair_lift", "drag_lift", "t-bar", "j-bar", "platter", "rope_tow", "magic_carpet"
    )

    /**
     * Works in two passes: ways and station nodes are handled as they appear, while relations are
     * set aside so their members can be checked against all ways first.
     */
    fun parse(json: String): OsmData {
        val elements = JSONObject(json).optJSONArray("elements") ?: JSONArray()
        val lines = ArrayList<OsmLine>()
        val stations = ArrayList<OsmStation>()
        val ownWay = HashSet<Long>()
        val relations = ArrayList<JSONObject>()

        for (i in 0 until elements.length()) {
            val el = elements.getJSONObject(i)
            val type = el.optString("type")
            val tags = el.optJSONObject("tags") ?: JSONObject()
            when (type) {
                "node" -> {
                    if (tags.optString("aerialway") == "station") {
                        stations.add(OsmStation(tags.optStringOrNull("name"), el.getDouble("lat"), el.getDouble("lon")))
                    }
                }
                "way" -> {
                    // A way without a geometry array is skipped.
                    val geom = el.optJSONArray("geometry") ?: continue
                    val line = lineFrom(el.getLong("id"), tags, geom)
                    if (line != null) {
                        // Only PISTE ids are recorded. A lift way that is also a member of a piste
                        // relation is therefore added a second time from the relation, using the
                        // relation's tags.
                        if (line.kind == OsmKind.PISTE) ownWay.add(line.id)
                        lines.add(line)
                    }
                }
                "relation" -> relations.add(el)
            }
        }
        // relation 成员补救：成员 way 使用 relation 自身的标签
        for (r in relations) {
            // A relation without tags or without piste:type contributes nothing.
            val tags = r.optJSONObject("tags") ?: continue
            if (!tags.has("piste:type")) continue
            val members = r.optJSONArray("members") ?: continue
            for (j in 0 until members.length()) {
                val m = members.getJSONObject(j)
                if (m.optString("type") != "way") continue
                // optLong gives 0 when ref is missing.
                val id = m.optLong("ref")
                // Members already built as pistes from their own tags are skipped. A member of two
                // piste relations is added once for each relation.
                if (id in ownWay) continue
                val geom = m.optJSONArray("geometry") ?: continue
                lineFrom(id, tags, geom)?.let { lines.add(it) }
            }
        }
        return OsmData(lines, stations)
    }

    /**
     * A known aerialway value takes priority over piste:type: aerialway=chair_lift plus
     * piste:type=downhill gives LIFT, aerialway=station plus piste:type=nordic gives PISTE, and
     * neither tag gives null.
     */
    private fun lineFrom(id: Long, tags: JSONObject, geom: JSONArray): OsmLine? {
        val aerialway = tags.optStringOrNull("aerialway")
        val pisteType = tags.optStringOrNull("piste:type")
        val kind = when {
            aerialway != null && aerialway in validLifts -> OsmKind.LIFT
            pisteType != null -> OsmKind.PISTE
            else -> return null
        }
        val lats = DoubleArray(geom.length())
        val lons = DoubleArray(geom.length())
        var n = 0
        // Non-object entries are skipped without advancing n, so the arrays are trimmed to n at
        // the end.
        for (k in 0 until geom.length()) {
            val pt = geom.optJSONObject(k) ?: continue
            lats[n] = pt.getDouble("lat"); lons[n] = pt.getDouble("lon"); n++
        }
        // Fewer than two valid points cannot form a line, so such elements are dropped.
        if (n < 2) return null
        // Name fallback order is name, then piste:name, then name:zh.
        val name = tags.optStringOrNull("name")
            ?: tags.optStringOrNull("piste:name")
            ?: tags.optStringOrNull("name:zh")
        val ref = tags.optStringOrNull("piste:ref") ?: tags.optStringOrNull("ref")
        return OsmLine(
            id, kind, name, ref,
            difficulty = tags.optStringOrNull("piste:difficulty"),
            pisteType = pisteType,
            aerialway = aerialway,
            lats = lats.copyOf(n), lons = lons.copyOf(n)
        )
    }

    // ---- 雪场搜索（按国家，一次 Overpass 查询该国所有命名滑雪区域） ----
    // 查询缓存到本地：同一国家只下载一次；要更新传 refresh=true。
    suspend fun skiAreas(ctx: Context, countryCode: String, refresh: Boolean = false): List<SkiArea> =
        withContext(Dispatchers.IO) {
            // Upper-casing matches the ISO3166-1 tag value and makes "jp" and "JP" share one cache
            // file.
            val cc = countryCode.uppercase()
            val dir = File(ctx.filesDir, "osm").apply { mkdirs() }
            val cache = File(dir, "areas_$cc.json")
            // The country file is fetched only when it is missing or refresh is set; otherwise it
            // never expires.
            if (!cache.exists() || refresh) {
                val query = """
                    [out:json][timeout:120];
                    area["ISO3166-1"="$cc"][admin_level=2]->.a;
                    (
                      way["landuse"="winter_sports"]["name"](area.a);
                      relation["landuse"="winter_sports"]["name"](area.a);
                      node["landuse"="winter_sports"]["name"](area.a);
                    );
                    out tags center bb;
                """.trimIndent()
                var err: Exception? = null
                var body: String? = null
                for (ep in overpassEndpoints) {
                    try { body = post(ep, "data=" + URLEncoder.encode(query, "UTF-8")); break }
                    catch (e: Exception) { err = e }
                }
                // The file is written only after a successful fetch. On failure the last error is
                // thrown and any existing cache is left untouched.
                cache.writeText(body ?: throw err ?: IllegalStateException(L("下载失败", "Download failed")))
            }

            val elements = JSONObject(cache.readText()).optJSONArray("elements") ?: JSONArray()
            val zh = Locale.getDefault().language == "zh"
            val areas = ArrayList<SkiArea>()
            for (i in 0 until elements.length()) {
                val el = elements.getJSONObject(i)
                val tags = el.optJSONObject("tags") ?: continue
                val center = el.optJSONObject("center")
                // Ways and relations carry a center object from out center, while nodes have lat
                // and lon directly. Missing values come back as NaN and are skipped.
                val la = center?.optDouble("lat") ?: el.optDouble("lat")
                val lo = center?.optDouble("lon") ?: el.optDouble("lon")
                if (la.isNaN() || lo.isNaN()) continue
                // The radius is half the bounds diagonal in km plus 0.8, or 3.0 when there are no
                // bounds, clamped to 1.5..10. For example, a 4000 m diagonal gives 2.8 km, and a
                // 30 km diagonal gives 15.8, which becomes 10.
                val radiusKm = el.optJSONObject("bounds")?.let {
                    GeoMath.distance(
                        it.getDouble("minlat"), it.getDouble("minlon"),
                        it.getDouble("maxlat"), it.getDouble("maxlon")
                    ) / 2000.0 + 0.8
                } ?: 3.0
                val osm = tags.optStringOrNull("name")!!
                // The displayed name follows the device language and falls back to the raw name
                // tag.
                val shown = if (zh) tags.optStringOrNull("name:zh") ?: osm
                            else tags.optStringOrNull("name:en") ?: osm
                // Lists the other distinct names except the displayed one, joined with " / ", or
                // null when nothing remains.
                val alt = listOfNotNull(
                    osm, tags.optStringOrNull("name:en"), tags.optStringOrNull("name:zh")
                ).distinct().filter { it != shown }.joinToString(" / ").ifBlank { null }
                areas.add(SkiArea(shown, alt, la, lo, radiusKm.coerceIn(1.5, 10.0)))
            }

            // Within each same-name group, larger areas come first. An area is kept only if its
            // centre lies outside every kept area's radius. For example, two entries 2 km apart
            // with radii 5 and 3 keep only the 5 km one.
            areas.groupBy { it.name }.values.flatMap { group ->
                group.sortedByDescending { it.radiusKm }.fold(mutableListOf<SkiArea>()) { acc, a ->
                    if (acc.none { GeoMath.distance(it.lat, it.lon, a.lat, a.lon) < it.radiusKm * 1000 }) acc.add(a)
                    acc
                }
            }.sortedBy { it.name }
        }

    // ---- 搜索（Nominatim） ----
    data class Place(val name: String, val lat: Double, val lon: Double)

    suspend fun search(query: String, countryCode: String?): List<Place> = withContext(Dispatchers.IO) {
        /**
         * The country filter is added only for a non-blank code, lower-cased for Nominatim.
         */
        val cc = if (countryCode.isNullOrBlank()) "" else "&countrycodes=${countryCode.lowercase()}"
        val url = "https://nominatim.openstreetmap.org/search?format=jsonv2&limit=8&accept-language=zh,en$cc&q=" +
                URLEncoder.encode(query, "UTF-8")
        val body = get(url)
        val arr = JSONArray(body)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Nominatim returns lat and lon as strings, so they are converted here; a non-numeric
            // value throws.
            Place(o.optString("display_name"), o.getString("lat").toDouble(), o.getString("lon").toDouble())
        }
    }

    // ---- HTTP ----
    private fun post(url: String, body: String): String {
        // The long read timeout leaves room for the 90 to 120 second server-side query timeouts.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 120_000
            doOutput = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // A non-2xx status throws, which makes the callers fall through to the next endpoint.
            if (conn.responseCode !in 200..299)
                throw IllegalStateException(L("Overpass 返回 ${conn.responseCode}", "Overpass returned ${conn.responseCode}"))
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    /**
     * A plain GET with shorter timeouts, used only for Nominatim search.
     */
    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", UA)
        }
        try {
            if (conn.responseCode !in 200..299)
                throw IllegalStateException(L("搜索失败 ${conn.responseCode}", "Search failed ${conn.responseCode}"))
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    /**
     * Treats a missing key, a JSON null and a blank string all as null, so the name fallbacks move
     * on past empty tags.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).ifBlank { null }
    }
}
