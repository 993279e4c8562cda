/*
 * Turns a teammate's coordinates into a ski-area map, then into the nearest lift or downhill
 * piste, a bearing, a compass name and a height-difference text. areaNear runs on the IO
 * dispatcher and returns an Area. It reuses the last match if the point is close enough, otherwise
 * it scans downloaded resorts and then builtin asset maps. where takes that Area and searches its
 * lines around the teammate. bearing, compassName and altDiffText are standalone helpers. The
 * shared state is the cached area and the parsed builtin maps.
 */
package com.rentetor.tracker.group

import android.content.Context
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.geo.LocalProjection
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmKind
import com.rentetor.tracker.osm.OsmLine
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.osm.PisteScheme
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 把"队友坐标"翻译成"他们在哪条雪道、什么朝向、比你高多少"。
 * 复用已有的雪场地图；数据不在 → where 为 null。
 */
object GroupGeo {

    class Area(
        val name: String,
        val data: OsmData,
        val scheme: PisteScheme,
        val lat: Double,
        val lon: Double,
        val radiusM: Double,
    )

    class Where(val line: OsmLine, val text: String, val color: Int)

    /**
     * Last resolved area, checked first so repeated lookups near the same resort skip the database
     * and parsing.
     */
    @Volatile private var cached: Area? = null
    /**
     * Parsed builtin maps keyed by resort id, so a successfully parsed asset is not parsed again.
     */
    private val builtinCache = HashMap<String, OsmData>()

    /**
     * 按队友所在位置查找雪场地图（先查本地已下载雪场，找不到再查内置图）。
     */
    suspend fun areaNear(ctx: Context, lat: Double, lon: Double): Area? = withContext(Dispatchers.IO) {
        cached?.let {
            // Margin of 2000 m beyond the radius: with a 5000 m radius, a teammate 6500 m from the
            // centre still hits the cache.
            if (GeoMath.distance(lat, lon, it.lat, it.lon) < it.radiusM + 2000) return@withContext it
        }
        // 先查本地已下载的雪场
        val resorts = runCatching { SkiApp.db.resorts().all() }.getOrDefault(emptyList())
        val fromDownloads = resorts
            .filter { it.osmFile != null }
            .map { it to GeoMath.distance(lat, lon, it.lat, it.lon) }
            .filter { (r, d) -> d < r.radiusKm * 1000 + 2000 }
            .minByOrNull { (_, d) -> d }?.first
        // If the downloaded file fails to load, the lookup falls through to the builtin maps.
        if (fromDownloads != null) {
            val data = OsmRepository.load(fromDownloads)
            if (data != null) {
                val area = Area(fromDownloads.name, data, PisteStyle.schemeFor(fromDownloads.countryCode),
                    fromDownloads.lat, fromDownloads.lon, fromDownloads.radiusKm * 1000)
                cached = area
                return@withContext area
            }
        }
        // 找不到本地有的，查内置图
        val builtin = BuiltinResorts.index(ctx).entries
            .filter { it.hasMap }
            .map { it to GeoMath.distance(lat, lon, it.lat, it.lon) }
            .filter { (r, d) -> d < r.radiusKm * 1000 + 2000 }
            .minByOrNull { (_, d) -> d }?.first ?: return@withContext null
        // A parse failure yields null, and nothing is cached, so the next call tries again.
        val data = builtinCache[builtin.id] ?: runCatching {
            OsmRepository.parse(ctx.assets.open(builtin.file!!).bufferedReader().use { it.readText() })
        }.getOrNull()?.also { builtinCache[builtin.id] = it } ?: return@withContext null
        Area(builtin.name, data, PisteStyle.schemeFor(builtin.countryCode),
            builtin.lat, builtin.lon, builtin.radiusKm * 1000).also { cached = it }
    }

    /** 最近缆车/雪道线段（40m 内，沿直线最近）；activity 给了就只匹配同类。 */
    fun where(area: Area?, lat: Double?, lon: Double?, activity: String?): Where? {
        if (area == null || lat == null || lon == null || lat.isNaN()) return null
        // Any other activity, including null, searches both lifts and pistes.
        val kind = when (activity) {
            "LIFT" -> OsmKind.LIFT
            "RUN" -> OsmKind.PISTE
            else -> null
        }
        // bestD starts at R, so no line farther than 40 is ever chosen.
        val R = 40.0
        val proj = LocalProjection(lat, lon)
        var best: OsmLine? = null; var bestD = R
        for (l in area.data.lines) {
            if (kind != null && l.kind != kind) continue
            if (l.kind == OsmKind.PISTE && !l.isDownhill) continue
            // Bounding-box prefilter padded by 0.0006 degrees, about 67 m of latitude.
            if (lat < l.minLat - 0.0006 || lat > l.maxLat + 0.0006 ||
                lon < l.minLon - 0.0006 || lon > l.maxLon + 0.0006) continue
            var minD = Double.MAX_VALUE
            // Distances are measured in a projection centred on the teammate, so the teammate is
            // the origin. A line with fewer than two points keeps MAX_VALUE and never matches.
            for (i in 0 until l.lats.size - 1) {
                val d = GeoMath.pointToSegment(0.0, 0.0,
                    proj.east(l.lons[i]), proj.north(l.lats[i]),
                    proj.east(l.lons[i + 1]), proj.north(l.lats[i + 1]))
                if (d < minD) minD = d
            }
            // With no activity given, lifts get a 12 m penalty. A lift at 10 m scores 22, so a
            // piste at 20 m wins.
            if (l.kind == OsmKind.LIFT && kind == null) minD += 12
            if (minD < bestD) { bestD = minD; best = l }
        }
        val line = best ?: return null
        // Without a label, the text is just the lift or difficulty label.
        val name = line.label?.let { " · $it" } ?: ""
        val locKind = if (line.kind == OsmKind.LIFT)
            PisteStyle.liftLabel(line.aerialway) else
            PisteStyle.difficultyLabel(line.difficulty)
        return Where(line, "$locKind$name", PisteStyle.colorFor(line, area.scheme))
    }

    /** from → to 的真方位（0-360，正北为 0）。 */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        // Initial great-circle bearing. atan2 returns -180..180, and adding 360 then taking mod
        // 360 maps that to 0..360.
        return (Math.toDegrees(atan2(sin(dl) * cos(p2),
            cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl))) + 360) % 360
    }

    fun compassName(b: Double): String {
        val names = listOf(
            L("北", "N"), L("东北", "NE"), L("东", "E"), L("东南", "SE"),
            L("南", "S"), L("西南", "SW"), L("西", "W"), L("西北", "NW"))
        // The 22.5 shift centres each 45° sector on its direction. 350 gives 12.5/45 = 0, north.
        // 100 gives 122.5/45 = 2, east. A negative b would give a negative index.
        return names[(((b + 22.5) % 360) / 45).toInt()]
    }

    /** 队友相对我的海拔差（米；正=比你高）。 */
    fun altDiffText(myAlt: Double?, alt: Double?): String? {
        if (myAlt == null || alt == null || myAlt.isNaN() || alt.isNaN()) return null
        // An altitude of exactly zero is treated as missing.
        if (myAlt == 0.0 || alt == 0.0) return null
        val v = (alt - myAlt).roundToInt()
        // There is a ±15 m dead band: a difference of 15 reads as about your height, while 16
        // reads as above you.
        return when {
            v > 15 -> L("比你高 $v 米", "$v m above you")
            v < -15 -> L("比你低 ${-v} 米", "${-v} m below you")
            else -> L("和你差不多高", "About your height")
        }
    }
}
