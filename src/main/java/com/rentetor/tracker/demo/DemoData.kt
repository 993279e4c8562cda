/*
 * Builds demo content for a resort: a synthetic day of ski track points stored as one ride
 * session, and a generated trail-map image registered as a map. Both entry points project OSM
 * lines into a local east/north metre frame and share Terrain, which turns the summed direction of
 * the lift lines into an uphill axis and a linear altitude model. createDay drives a
 * one-point-per-second emitter through walking, queueing, lift-ride and descent phases, runs
 * RideAnalyzer over the points, then replaces that date's sessions on the IO dispatcher.
 * createMapImage paints sky, ridge, trees, pistes, lifts and labels onto a bitmap, saves it as a
 * JPEG under filesDir/maps and inserts a PisteMap row.
 */
package com.rentetor.tracker.demo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.analysis.RideAnalyzer
import com.rentetor.tracker.beta.Honors
import com.rentetor.tracker.data.PisteMap
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.data.RideSession
import com.rentetor.tracker.data.TrackPoint
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.geo.LocalProjection
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmKind
import com.rentetor.tracker.osm.OsmLine
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.util.Days
import com.rentetor.tracker.util.L
import java.io.File
import java.time.LocalDate
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 演示模式：在雪场 OSM 数据所给出的缆车/雪道之上，合成一天的滑雪轨迹
 * （最多 10 趟，含排队与休息停留）。
 */
object DemoData {

    /**
     * A position in the local frame in metres, e to the east and n to the north of the
     * LocalProjection origin.
     */
    private class Geo(val e: Double, val n: Double)

    /**
     * 沿雪场地形（缆车朝向 = 上下坡方向）合成一天滑雪轨迹并落库，返回分析得到的趟数。
     * 同一天已有的记录会先删除。
     */
    suspend fun createDay(
        ctx: Context,
        resort: Resort,
        osm: OsmData?,
        date: LocalDate = LocalDate.now().minusDays(1),
    ): Int = withContext(Dispatchers.Default) {
        /**
         * Seeding with the epoch day makes the same date and the same OSM input give the same
         * jitter, queue lengths and route choices.
         */
        val rng = Random(date.toEpochDay())
        val proj = LocalProjection(resort.lat, resort.lon)
        val terrain = Terrain(osm, proj)                    // 地形：上坡方向 = 海拔增加方向
        /**
         * Lifts of 250 m or less and magic carpets are dropped; a null osm yields no lifts, which
         * selects the synthetic branch further down.
         */
        val lifts = osm?.lifts?.filter { lineLength(it, proj) > 250.0 && it.aerialway != "magic_carpet" } ?: emptyList()
        val pistes = osm?.pistes?.filter { it.isDownhill && lineLength(it, proj) > 250.0 } ?: emptyList()

        val pts = ArrayList<TrackPoint>()
        /**
         * 33,600,000 ms is 9 h 20 min after the day's start; emit adds 1000 ms per point, so each
         * point stands for one second.
         */
        var t = Days.startMs(date) + 33_600_000L            // 9:20 开滑（毫秒）
        var cur = Geo(0.0, 0.0)

        /**
         * Adds ±2.5 m of horizontal noise and ±1.5 m of altitude noise, with the GPS altitude a
         * further ±6 m away; the altitude is read at the position before noise. Speed noise is
         * ±0.4, clamped at zero.
         */
        fun emit(p: Geo, speed: Double) {
            val e = p.e + rng.nextDouble(-2.5, 2.5)
            val n = p.n + rng.nextDouble(-2.5, 2.5)
            val alt = terrain.alt(p.e, p.n) + rng.nextDouble(-1.5, 1.5)
            pts += TrackPoint(
                sessionId = 0, time = t,
                lat = proj.toLat(n), lon = proj.toLon(e),
                altitude = alt, altitudeGps = alt + rng.nextDouble(-6.0, 6.0), altitudeBaro = alt,
                speed = max(0.0, speed + rng.nextDouble(-0.4, 0.4)).toFloat(),
                accuracy = rng.nextDouble(3.0, 8.0).toFloat(),
            )
            t += 1000L
            // cur keeps the position without noise, so the next phase starts exactly where this
            // one ended.
            cur = p
        }
        /**
         * Stays at cur for the given number of seconds, one point per second at under 0.3 m/s.
         */
        fun idle(seconds: Int) { repeat(seconds) { emit(cur, rng.nextDouble(0.0, 0.3)) } }
        /**
         * Walks the polyline at speedAt(step) metres per second. arc shifts each point along the
         * segment's normal by arc·sin(travelled/35·π), a weave with a 70 m period; for example,
         * arc 9 at 17.5 m travelled gives a 9 m shift.
         */
        fun travel(path: List<Geo>, speedAt: (Int) -> Double, arc: Double = 0.0) {
            if (path.size < 2) return
            var offset = 0.0        // 当前段内已走距离
            var step = 0
            var travelled = 0.0     // 累计行进距离（决定蜿蜒相位）
            var i = 0
            while (i < path.size - 1) {
                val a = path[i]; val b = path[i + 1]
                val seg = hypot(b.e - a.e, b.n - a.n)
                // Overshoot past a vertex carries into the next segment, so spacing stays even
                // across corners; segments under 1 cm are skipped, which also avoids dividing by
                // seg.
                if (offset >= seg || seg < 0.01) { offset -= seg; i++; continue }
                val frac = offset / seg
                val dx = b.e - a.e; val dy = b.n - a.n
                // The unit normal is the segment direction turned 90° counterclockwise.
                val nx = -dy / seg; val ny = dx / seg
                val amp = arc * sin(travelled / 35.0 * Math.PI)
                emit(Geo(a.e + dx * frac + nx * amp, a.n + dy * frac + ny * amp), speedAt(step))
                // The lambdas depend only on step, so this repeats the speed just emitted and
                // advances exactly that many metres.
                val v = speedAt(step)
                travelled += v
                step++
                offset += v
            }
            // The last point lands exactly on the end vertex whatever the remaining offset was,
            // which leaves cur at the path end.
            emit(path.last(), 0.5)   // 终点：减速停下
        }
        // 起点距 [start] 350m 内的雪道（从较高端开始），随机偏好较近者
        fun pisteFrom(start: Geo): List<Geo>? =
            pistes.mapNotNull { p ->
                var g = geoOf(proj, p)
                // Orients the piste so that it begins at its higher end under the Terrain model.
                if (terrain.alt(g.first().e, g.first().n) < terrain.alt(g.last().e, g.last().n)) g = g.reversed()
                val d = dist(g.first(), start)
                // Only pistes whose top lies within 350 m qualify; the min over distance plus
                // 0–200 m of noise means a piste 100 m away can lose to one 250 m away.
                if (d < 350.0) g to d else null
            }.shuffled(rng).minByOrNull { it.second + rng.nextDouble(0.0, 200.0) }?.first

        /**
         * The longest lift is the first ride; null when no lift passed the filters.
         */
        val lineStart = lifts.maxByOrNull { lineLength(it, proj) }
        if (lineStart != null) {
            // 有缆车数据：乘缆车上山 → 沿雪道滑下 → 再找缆车上山，全程叠加停留。
            var currentLift: OsmLine = lineStart; var skiedRuns = 0
            // Starts at the lift's first vertex before it is oriented, then waits 150 s.
            cur = geoOf(proj, currentLift).first(); idle(150)        // 开滑前先停留
            while (skiedRuns < 10) {
                // The 16:00 cutoff is checked only before each run, so the last run can finish
                // later.
                if (t >= Days.startMs(date) + 16 * 3_600_000L) break   // 最晚 16:00 收工
                var lift = geoOf(proj, currentLift)
                // After this, first is the lower station and last the upper one.
                if (terrain.alt(lift.first().e, lift.first().n) > terrain.alt(lift.last().e, lift.last().n)) lift = lift.reversed()  // 下车端 = 较高端
                // Walks from the current position to the lower station at 2 m/s.
                travel(listOf(cur, lift.first()), { 2.0 })             // 走到缆车上车处
                idle(rng.nextInt(30, 200))                             // 排队：30s~3.3min
                // Gondolas and cable cars ride at 5 m/s, every other aerialway at 3.5 m/s.
                travel(lift, { if (currentLift.aerialway == "gondola" || currentLift.aerialway == "cable_car") 5.0 else 3.5 })   // 乘缆车上升
                idle(rng.nextInt(15, 90))                              // 缆车上下车徒步
                val liftTop = lift.last()
                val run = pisteFrom(liftTop)
                    ?: listOf(liftTop, Geo(lift.first().e + 60, lift.first().n + 60), lift.first())  // 附近无雪道则直接滑回缆车下站
                val vMax = rng.nextDouble(9.0, 17.0)
                val f = vMax   // 闭包引用
                // Speed starts at 2 m/s, rises 0.35 m/s each second up to vMax, and is scaled by
                // 0.7–1.0. Example with vMax 12 at k = 20: min(12, 9) × (0.85 + 0.15·sin(0.87)) ≈
                // 9 × 0.965 ≈ 8.7 m/s.
                travel(listOf(liftTop) + run, { k -> min(f, 2.0 + 0.35 * k) * (0.85 + 0.15 * sin(k / 23.0)) }, arc = 9.0)   // 滑行速度曲线
                // 下一条缆车：按其下站与当前位置的距离排序，最近的在 200m 内就选它，否则在最近 3 条中随机
                val here = cur
                // lifts is non-empty in this branch, so first() below always has an element.
                currentLift = lifts.map { l ->
                    val g = geoOf(proj, l)
                    // The lower station is whichever end the Terrain model puts lower; ties go to
                    // the first vertex.
                    val lower = if (terrain.alt(g.first().e, g.first().n) <= terrain.alt(g.last().e, g.last().n)) g.first() else g.last()
                    l to dist(lower, here)
                }.sortedBy { it.second }.take(3).let { if (it.first().second >= 200.0 && it.size != 1) it.random(rng).first else it.first().first }
                // Counts loop passes, not analyzed runs; the function returns RideAnalyzer's count
                // instead.
                skiedRuns++
                if (skiedRuns == 4) idle(50 * 60)                      // 中途一次长休息
            }
        } else {
            // 无缆车数据：纯合成模拟——在顶站与山脚间来回穿穿梭，每趟一条独立蜿蜒雪道。
            val top = Geo(0.0, -600.0); val bot = Geo(0.0, 800.0)
            // With osm null the Terrain axis is due north, so the leg from top (n −600) to bot (n
            // 800) climbs 0.32 × 1400 = 448 m, and each run comes back to top.
            cur = top; idle(120)
            // Always eight runs here; there is no end-of-day cutoff.
            for (runIdx in 0 until 8) {
                idle(rng.nextInt(40, 160))                 // 排队/休息
                travel(listOf(top, bot), { 3.2 })          // 乘缆上山
                idle(rng.nextInt(20, 90))
                // sx alternates between +250 and −250 m, so successive runs swing to opposite
                // sides.
                val sx = if (runIdx % 2 == 0) 250.0 else -250.0   // 左右交替蜿蜒
                val run = listOf(bot, Geo(sx * 0.6, 500.0), Geo(sx, 100.0), Geo(sx * 0.7, -300.0), top)
                val vMax = rng.nextDouble(9.0, 15.0)
                // Speed rises 0.4 m/s per second up to vMax, with no oscillation.
                travel(run, { k -> min(vMax, 2.0 + 0.4 * k) }, arc = 10.0)
                if (runIdx == 3) idle(45 * 60)             // 中途休息
            }
        }

        val db = SkiApp.db
        /**
         * The session columns and the return value both come from this analysis of the converted
         * points.
         */
        val result = RideAnalyzer.analyze(pts.map { it.toFix() })
        // 落库放 IO 线程：同一天已有的记录先删掉，再写入本次全量轨迹。
        withContext(Dispatchers.IO) {
            val start = Days.startMs(date); val end = Days.endMs(date)
            val existing = db.sessions().between(start, end).map { it.id }
            // Points are deleted before their sessions, so no point is left pointing at a removed
            // session id.
            if (existing.isNotEmpty()) { db.points().deleteForSessions(existing); db.sessions().delete(existing) }
            val id = db.sessions().insert(
                RideSession(
                    startTime = pts.first().time, endTime = pts.last().time, resortId = resort.id,
                    runCount = result.stats.runCount, runVertical = result.stats.runVertical,
                    runDistance = result.stats.runDistance, maxSpeed = result.stats.maxSpeed,
                )
            )
            // The generated id replaces the placeholder sessionId 0; inserts go in batches of 2000
            // points.
            pts.chunked(2000).forEach { db.points().insertAll(it.map { p -> p.copy(sessionId = id) }) }
            Honors.markDemo(ctx, id)   // 登记为演示记录
        }
        /**
         * The analyzer's count, which can differ from the number of simulated runs.
         */
        result.stats.runCount
    }

    /** 合成一张雪场导览图：真实雪道/缆车数据 + 渐变天空/远山/针叶林，落盘并注册为地图，返回地图 ID。 */
    suspend fun createMapImage(ctx: Context, resort: Resort, osm: OsmData): Long = withContext(Dispatchers.Default) {
        val proj = LocalProjection(resort.lat, resort.lon)
        val terrain = Terrain(osm, proj)
        // Only lifts and downhill pistes are drawn and used for the image bounds.
        val lines = osm.lines.filter { it.kind == OsmKind.LIFT || it.isDownhill }

        // v is the coordinate along the Terrain uphill axis, u the coordinate across it.
        fun rot(e: Double, n: Double): Pair<Double, Double> {
            val v = terrain.ux * e + terrain.uy * n   // 沿缆车朝向（上坡方向）
            val u = terrain.uy * e - terrain.ux * n   // 横向
            return u to v
        }
        fun OsmLine.uv(): List<Pair<Double, Double>> = lats.indices.map { i -> rot(proj.east(lons[i]), proj.north(lats[i])) }
        val all = lines.flatMap { it.uv() }
        // The bounds cover every vertex of every drawn line and become the 0–1 ranges in toImg.
        val minU = all.minOf { it.first }; val maxU = all.maxOf { it.first }
        val minV = all.minOf { it.second }; val maxV = all.maxOf { it.second }

        val W = 2400; val H = 1600            // 图片分辨率（加大更清晰）
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // 天空渐变
        val skyPaint = Paint().apply {
            // The gradient runs from the top edge down to 45% of the height; CLAMP holds the lower
            // colour beyond that.
            shader = LinearGradient(0f, 0f, 0f, H * 0.45f, Color.rgb(120, 170, 225), Color.rgb(210, 230, 248), Shader.TileMode.CLAMP)
        }
        c.drawPaint(skyPaint)
        // 远山剪影（雪线以上，视角上方，与雪地自然相接）
        run {
            val path = Path(); path.moveTo(0f, H * 0.30f)
            var x = 0f
            while (x <= W) {
                // Two sine terms keep the ridge between 0.05·H and 0.27·H.
                val y = H * (0.16 + 0.07 * sin(x / 260.0) + 0.04 * sin(x / 97.0))
                path.lineTo(x, y.toFloat()); x += 40f
            }
            // Closing along the bottom corners fills the whole area below the ridge as snow.
            path.lineTo(W.toFloat(), H.toFloat()); path.lineTo(0f, H.toFloat()); path.close()
            c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, H * 0.15f, 0f, H.toFloat(), 0xFFFFFFFF.toInt(), Color.rgb(222, 232, 240), Shader.TileMode.CLAMP)
            })
        }
        // 图片视角：沿缆车朝向（上坡）在画面中向上，横向为画面左右，越往上越收窄
        fun toImg(e: Double, n: Double): Pair<Float, Float> {
            val (u, v) = rot(e, n)
            // x spans −0.5 to 0.5 and z spans 0 to 1; max(1.0, …) keeps the division finite when
            // all points share one value.
            val x = (u - minU) / max(1.0, maxU - minU) - 0.5
            val z = (v - minV) / max(1.0, maxV - minV)
            // Dividing by 0.9z + 1 narrows the far (uphill) end; at z = 1 the width is 1/1.9 of
            // that at z = 0.
            val px = W / 2 + W * x * 0.86 / (0.9 * z + 1.0) + 40 * sin(z * Math.PI * 1.3)
            // z(1.25 − 0.25z) maps 0 to 0.93·H and 1 to 0.13·H (208 px at H 1600), plus a ±25 px
            // wobble.
            val py = H * 0.93 - H * 0.80 * (z * (1.25 - 0.25 * z)) + 25 * sin(x * Math.PI * 2)
            return px.toFloat() to py.toFloat()
        }
        // 针叶林：随机散布的深绿三角，越靠下越大
        run {
            val treePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(46, 92, 70) }
            // A fixed seed gives the same forest on every generated map.
            val rng = Random(7)
            repeat(900) {
                val x = rng.nextFloat() * W; val yf = 0.35f + rng.nextFloat() * 0.65f; val y = yf * H
                // y/H ranges from 0.35 to 1, so tree size grows from 9.5 to 16 px toward the
                // bottom.
                val sz = y / H * 10f + 6f
                c.drawPath(Path().apply { moveTo(x, y - 2 * sz); lineTo(x - sz, y); lineTo(x + sz, y); close() }, treePaint)
            }
        }
        fun pathOf(l: OsmLine): Path = Path().apply {
            l.lats.indices.forEach { i -> val p = toImg(proj.east(l.lons[i]), proj.north(l.lats[i])); if (i == 0) moveTo(p.first, p.second) else lineTo(p.first, p.second) }
        }
        val scheme = PisteStyle.schemeFor(resort.countryCode)
        // 雪道：粗白底 + 窄难度色芯
        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        val halo = Paint(base).apply { color = Color.WHITE; strokeWidth = 30f }
        // All white halos are drawn before any coloured core, so one piste's halo never covers
        // another piste's colour.
        lines.filter { it.kind == OsmKind.PISTE }.forEach { c.drawPath(pathOf(it), halo) }
        lines.filter { it.kind == OsmKind.PISTE }.forEach {
            base.color = PisteStyle.colorFor(it, scheme); base.strokeWidth = 9f; base.pathEffect = null
            c.drawPath(pathOf(it), base)
        }
        // 缆车索道 + 起终站点
        val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(40, 40, 40); strokeWidth = 4f; pathEffect = DashPathEffect(floatArrayOf(14f, 8f), 0f) }
        val station = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(200, 30, 30) }
        val labelFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 30, 30); textSize = 30f; isFakeBoldText = true }
        val labelHalo = Paint(labelFill).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 7f; strokeJoin = Paint.Join.ROUND }
        val liftLines = lines.filter { it.kind == OsmKind.LIFT }
        // Each lift is a dashed line with a red dot at its first and last vertex.
        liftLines.forEach { c.drawPath(pathOf(it), lp); listOf(0, it.lats.lastIndex).forEach { i -> val p = toImg(proj.east(it.lons[i]), proj.north(it.lats[i])); c.drawCircle(p.first, p.second, 11f, station) } }
        // 缆车标注：沿线候选位置，避开画面边缘与已放置的标注，长线优先
        val placed = ArrayList<android.graphics.RectF>()
        // A label shared by several lifts is placed only once.
        val labeled = HashSet<String>()
        // Lifts with more vertices get the first choice of label spots.
        liftLines.sortedByDescending { it.lats.size }.forEach { lft ->
            val label = lft.label ?: return@forEach
            if (!labeled.add(label)) return@forEach
            val tw = labelFill.measureText(label); val th = labelFill.textSize
            // Anchors are tried in order: middle, then thirds, then near the ends.
            val anchors = listOf(0.5f, 0.33f, 0.67f, 0.2f, 0.8f).map { f ->
                val i = ((lft.lats.size - 1) * f).toInt(); toImg(proj.east(lft.lons[i]), proj.north(lft.lats[i]))
            }
            val candidates = anchors.flatMap { (ax, ay) ->
                val ty = ay + th / 3; val centerL = ax - tw / 2
                // Each anchor gives four spots: right of the point, left, above and below, so 20
                // are tried in order.
                listOf(ax + 16 to ty, ax - 16 - tw to ty, centerL to ay - 18, centerL to ay + th + 14)
            }
            val spot = candidates.firstOrNull { (lx, ly) ->
                val r = android.graphics.RectF(lx - 6, ly - th - 6, lx + tw + 6, ly + 6)
                // A box must stay inside the image, keep its top at y ≥ 100, below the title
                // baseline at 90, and overlap no placed label.
                r.left >= 0 && r.right <= W && r.top >= 100 && r.bottom <= H && placed.none { android.graphics.RectF.intersects(it, r) }
            } ?: return@forEach
            placed.add(android.graphics.RectF(spot.first - 6, spot.second - th - 6, spot.first + tw + 6, spot.second + 6))
            // The white stroke is drawn first so the dark fill sits on a halo.
            c.drawText(label, spot.first, spot.second, labelHalo); c.drawText(label, spot.first, spot.second, labelFill)
        }
        // 标题
        labelFill.textSize = 56f
        c.drawText(L("${resort.name} · 雪场导览图（演示，自动生成）", "${resort.name} · Trail map (demo, auto-generated)"), 60f, 90f, labelFill)

        val dir = File(ctx.filesDir, "maps").apply { mkdirs() }
        // The millisecond timestamp in the name keeps earlier demo maps from being overwritten.
        val file = File(dir, "demo_${System.currentTimeMillis()}.jpg")
        // JPEG at quality 90; the file is fully written before the map row refers to it.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        withContext(Dispatchers.IO) {
            // The value of insert is the result of withContext and so of createMapImage.
            SkiApp.db.maps().insert(
                PisteMap(resortId = resort.id, title = L("演示导览图", "Demo trail map"),
                    imagePath = file.absolutePath, width = W, height = H,
                    createdAt = System.currentTimeMillis())
            )
        }
    }

    // ---- 工具 ----
    private class Terrain(osm: OsmData?, val proj: LocalProjection) {
        val ux: Double; val uy: Double; val base: Double
        init {
            var de = 0.0; var dn = 0.0
            // Adds up each lift's last-minus-first displacement, treating each lift's vertex order
            // as pointing uphill.
            osm?.lifts?.forEach { l -> de += proj.east(l.lons.last()) - proj.east(l.lons.first()); dn += proj.north(l.lats.last()) - proj.north(l.lats.first()) }
            val h = hypot(de, dn)
            // If the summed vector is 1 m or shorter, the axis falls back to due north.
            ux = if (h > 1.0) de / h else 0.0; uy = if (h > 1.0) dn / h else 1.0
            // mn is the lowest axis coordinate of any vertex; with osm null or no vertices it is
            // −1500.
            val mn = osm?.lines?.flatMap { l -> l.lats.indices.map { i -> proj.east(l.lons[i]) * ux + proj.north(l.lats[i]) * uy } }?.minOrNull() ?: -1500.0
            // Chosen so that alt at mn is exactly 1500; for example, mn = −2000 gives base 2140.
            base = 1500.0 - 0.32 * mn   // 轴上最低点拟定为 1500m 海拔，坡度约 32%
        }
        fun alt(e: Double, n: Double) = base + 0.32 * (e * ux + n * uy)   // 向缆车朝向（上坡）海拔渐高
    }
    private fun lineLength(l: OsmLine, proj: LocalProjection): Double {
        var d = 0.0
        // Sums GeoMath.distance over consecutive vertices; a line with one vertex has length 0.
        for (i in 1 until l.lats.size) d += GeoMath.distance(l.lats[i - 1], l.lons[i - 1], l.lats[i], l.lons[i])
        return d
    }
    /**
     * Projects every vertex of the line into the local frame, keeping vertex order.
     */
    private fun geoOf(proj: LocalProjection, l: OsmLine) = l.lats.indices.map { Geo(proj.east(l.lons[it]), proj.north(l.lats[it])) }
    private fun dist(a: Geo, b: Geo) = hypot(a.e - b.e, a.n - b.n)
}
