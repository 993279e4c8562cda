/*
 * Seeds a demo resort, an offline pack and one recorded session on first launch. seedIfNeeded
 * checks a SharedPreferences flag and launches seed on the app scope. seed finds or inserts the
 * resort and copies the pack assets into filesDir. It then parses the bundled GPX into points,
 * computes session totals from consecutive point pairs and stores the session followed by its
 * track points.
 */
package com.rentetor.tracker.data

import android.content.Context
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.geo.GeoMath
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首次启动时灌入一条演示滑行轨迹（assets/demo/wanlong.gpx）及对应离线包。
 *
 * 实现：先把 assets/demo/packs/wanlong 抄到 filesDir；GPX 里的点直接落库，并重算汇总。
 * 幂等：走一遍后写一个标记位，之后不会重复灌。
 */
object DemoSeeder {
    private const val KEY = "demo_track_v1"
    private const val RESORT_NAME = "万龙度假天堂"
    private const val RESORT_LAT = 40.96245
    private const val RESORT_LON = 115.38998

    fun seedIfNeeded(ctx: Context) {
        val prefs = ctx.getSharedPreferences("demo", Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY, false)) return
        // The flag is written after seed finishes or throws, so a failed seed is never retried,
        // and the caller returns before seeding completes.
        SkiApp.scope.launch {
            // 失败也打上标记
            runCatching { seed(ctx) }
            prefs.edit().putBoolean(KEY, true).apply()
        }
    }

    private suspend fun seed(ctx: Context) = withContext(Dispatchers.IO) {
        val db = SkiApp.db
        // The resort is reused on an exact name match; otherwise the value returned by insert
        // serves as its id.
        val resortId = db.resorts().all().firstOrNull { it.name == RESORT_NAME }?.id
            ?: db.resorts().insert(
                Resort(
                    name = RESORT_NAME,
                    countryCode = "CN",
                    lat = RESORT_LAT,
                    lon = RESORT_LON,
                    radiusKm = 3.0,
                ),
            )

        // 离线包：先落盘
        copyPack(ctx, "wanlong")
        val gpx = ctx.assets.open("demo/wanlong.gpx").bufferedReader().use { it.readText() }
        val pts = parseGpx(gpx)
        // With fewer than 10 parsed points, the resort and pack stay in place but no session is
        // written.
        if (pts.size < 10) return@withContext

        val start = pts.first().time
        val end = pts.last().time
        var dist = 0.0
        var vert = 0.0
        var vmax = 0f
        for (i in 1 until pts.size) {
            val a = pts[i - 1]
            val b = pts[i]
            val d = GeoMath.distance(a.lat, a.lon, b.lat, b.lon)
            dist += d
            // Identical timestamps give a 1 ms floor, so a 5 m step at the same instant yields
            // 5000 m/s for vmax.
            val dt = ((b.time - a.time).coerceAtLeast(1L)) / 1000.0
            vmax = maxOf(vmax, (d / dt).toFloat())
            val dh = a.alt - b.alt
            // Only drops larger than 8 m between consecutive points add to vertical, and climbs
            // are ignored.
            if (dh > 8) vert += dh
        }
        // 按每 400 m 落差粗估，夹在 1..30
        val runEstimate = (vert / 400.0).toInt().coerceIn(1, 30)
        // The run count comes from the vertical drop: 1000 m gives 2, 150 m clamps up to 1, and
        // 15000 m clamps down to 30.
        val sessionId = db.sessions().insert(
            RideSession(
                startTime = start,
                endTime = end,
                resortId = resortId,
                runCount = runEstimate,
                runVertical = vert,
                runDistance = dist,
                maxSpeed = vmax.toDouble(),
            ),
        )
        // Both altitude fields get the GPX elevation, and 1200 points go in as batches of 500, 500
        // and 200.
        pts.map {
            TrackPoint(
                sessionId = sessionId,
                time = it.time,
                lat = it.lat,
                lon = it.lon,
                altitude = it.alt,
                altitudeGps = it.alt,
                speed = it.speed,
                accuracy = it.accuracy,
            )
        }.chunked(500).forEach { db.points().insertAll(it) }
    }

    private fun copyPack(ctx: Context, id: String) {
        val dir = File(ctx.filesDir, "packs/$id").apply { mkdirs() }
        // If listing fails, the directory is already created but nothing is copied.
        val names = runCatching { ctx.assets.list("demo/packs/$id") }.getOrNull() ?: return
        for (name in names) {
            val f = File(dir, name)
            // Existing non-empty files are kept, while zero-length ones are copied again.
            if (f.exists() && f.length() > 0) continue
            // A failed copy is swallowed, and the loop continues with the next file.
            runCatching {
                ctx.assets.open("demo/packs/$id/$name").use { i ->
                    FileOutputStream(f).use { o -> i.copyTo(o, bufferSize = 64 * 1024) }
                }
            }
        }
    }

    /**
     * The pattern matches only lat before lon, ele before time and no other tags between them, so
     * other layouts yield no points.
     */
    private val TRKPT = Regex(
        """<trkpt lat="([-0-9.]+)" lon="([-0-9.]+)">\s*<ele>([-0-9.]+)</ele>\s*<time>([^<]+)</time>""",
    )

    private class GpxPoint(
        val time: Long,
        val lat: Double,
        val lon: Double,
        val alt: Double,
        val speed: Float,
        val accuracy: Float,
    )

    /** 极简 GPX 解析：只认先 lat/lon 再 ele 再 time 的格式。速度由相邻点算。 */
    private fun parseGpx(xml: String): List<GpxPoint> {
        val pts = ArrayList<GpxPoint>(2048)
        for (m in TRKPT.findAll(xml)) {
            val lat = m.groupValues[1].toDoubleOrNull() ?: continue
            val lon = m.groupValues[2].toDoubleOrNull() ?: continue
            val alt = m.groupValues[3].toDoubleOrNull() ?: continue
            // Points with a non-numeric field or a time that Instant.parse rejects are skipped.
            val time = runCatching { Instant.parse(m.groupValues[4]).toEpochMilli() }.getOrNull() ?: continue
            // speed 先占位，下面用点间速度覆盖
            pts.add(GpxPoint(time, lat, lon, alt, 0f, 8f))
        }
        // speed = 相邻两点位移/dt，夹到 60 m/s
        for (i in 1 until pts.size) {
            val a = pts[i - 1]
            val b = pts[i]
            val dt = (b.time - a.time).coerceAtLeast(1L) / 1000.0
            // For example, 150 m over 2 s gives 75 m/s, which is capped to 60.
            val speed = (GeoMath.distance(a.lat, a.lon, b.lat, b.lon) / dt).toFloat().coerceAtMost(60f)
            // Each point is rebuilt because its fields are read-only, and the first point keeps
            // speed 0.
            pts[i] = GpxPoint(b.time, b.lat, b.lon, b.alt, speed, 8f)
        }
        return pts
    }
}
