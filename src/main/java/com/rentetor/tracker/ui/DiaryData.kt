package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.ui.geometry.Offset
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.Fix
import com.rentetor.tracker.analysis.RideAnalyzer
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.beta.Honors
import com.rentetor.tracker.beta.Medal
import com.rentetor.tracker.data.RideSession
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmKind
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.osm.PisteMatcher
import com.rentetor.tracker.util.Days
import com.rentetor.tracker.util.Lang
import com.rentetor.tracker.util.L
import java.time.LocalDate
import kotlin.math.PI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Share-diary data: day stats, projected ride lines, medals, caption. */
class DiaryData(
    val key: String, val dateText: String, val resort: String, val dayAtResort: Int,
    val runs: Int, val vertical: Double, val vmaxKmh: Double, val km: Double,
    val lines: List<DiaryLine>, val spdLo: Double, val spdHi: Double,
    val profile: List<Triple<Float, Float, Boolean>>,   // (x,normalized height,isRun) for the stylized altitude curve
    val pistes: List<Pair<Boolean, List<Offset>>>,      // OSM pistes: false=run·true=lift for the contour layer
    val frame: DiaryFrame,                                // same frame as lines/pistes
    val labels: List<Pair<Offset, String>>,              // piste labels at run midpoints, one per name
    val startPt: Offset?, val endPt: Offset?,            // 🚩 起点 / 🏁 终点 marker positions, null when there is no non-idle segment
    val analysis: Analysis,                               // the day's analysis
    val today: List<Medal>, val top: List<Medal>, val seasonDays: Int, val resorts: Int, val countries: Int,
    val next: Medal?, val code: String,
) {
    val caption: String get() {
        // String.format without a locale uses the device default, so the decimal mark can be a
        // comma.
        val v = vertical.toInt(); val sp = vmaxKmh.toInt(); val dk = String.format("%.1f", km)
        val tag = if (resort.isBlank()) L("滑雪场", "skiresort") else resort
        // Carries its own newline, so it adds nothing when no medal was unlocked.
        val todayLine = if (today.isEmpty()) "" else
            L("今天点亮了：${today.joinToString("、") { it.title }} 🏅\n", "Unlocked today: ${today.joinToString(", ") { it.title }} 🏅\n")
        var t = L(
            "$dateText${if (resort.isBlank()) "" else "在$resort"}${if (dayAtResort > 0) "（第 $dayAtResort 次来）" else ""}" +
                "滑了 $runs 趟 ⛷️\n落差 $v 米 · 最高 $sp km/h · 滑行 $dk 公里\n$todayLine" +
                "这个雪季已经滑了 $seasonDays 天，去过 $resorts 座雪场。\n" +
                "轨迹是用「雪迹传说」记录的，想一起滑的雪友可以下载试试，邀请码 $code",
            "$dateText${if (resort.isBlank()) "" else " at $resort"}${if (dayAtResort > 0) " (visit #$dayAtResort)" else ""}: " +
                "$runs runs ⛷️\n$v m vertical · top speed $sp km/h · $dk km skied\n$todayLine" +
                "$seasonDays ski days and $resorts resorts this season.\n" +
                "Tracked with Snowprint Legend — join me with invite code $code",
        )
        t += L("\n\n#滑雪 #滑雪日记 #雪场打卡 #$tag #雪迹传说", "\n\n#skiing #skidiary #snowboarding #${tag.replace(" ", "")} #SnowprintLegend")
        return t
    }

    companion object {
        suspend fun make(ctx: Context, date: LocalDate): DiaryData? = withContext(Dispatchers.IO) {
            val days = Honors.loadDays(ctx)
            val day = days.firstOrNull { it.date == date } ?: return@withContext null
            val fixes = SkiApp.db.points().forSessions(day.sessionIds)
            if (fixes.size < 2) return@withContext null
            val a = RideAnalyzer.analyze(fixes.map { it.toFix() })
            val osm = osmFor(date, a)
            val proj = frame(a.fixes)
            val segs = a.segments.filter { it.type != SegType.IDLE }
            val startPt = segs.firstOrNull()?.let { proj.pt(a.fixes[it.start].lat, a.fixes[it.start].lon) }
            val endPt = segs.lastOrNull()?.let { proj.pt(a.fixes[it.end].lat, a.fixes[it.end].lon) }
            // Piste-name labels at run midpoints, each name only once; none without OSM data.
            val labels = buildList {
                val seen = hashSetOf<String>()
                if (osm != null) for (seg in a.segments) {
                    if (seg.type != SegType.RUN) continue
                    val name = PisteMatcher.match(a.fixes, seg, osm)?.label?.trim().orEmpty()
                    // seen.add is false for a repeated name, so only the first run with that name
                    // gets a label.
                    if (name.isEmpty() || !seen.add(name)) continue
                    val i = (seg.start + seg.end) / 2
                    add(proj.pt(a.fixes[i].lat, a.fixes[i].lon) to name)
                }
            }
            // Invite code; "" when the request fails.
            val code = runCatching { Api.referralMe().code }.getOrDefault("")
            val range = SpeedPalette.range(a)
            // Medals: unlocked today, the closest one in progress, and the season counters.
            val dStr = date.toString()
            // Demo days and days with no runs do not count. The visit number includes this date,
            // because it counts days ≤ date.
            val c = days.filterNot { it.demo || it.runs <= 0 }
            val cs = Honors.compute(
                days,
                Honors.specials(Beta.state.value, Api.me.value),
            )
            // The locale is fixed per language, so month and weekday names match the caption
            // whatever the device locale.
            val dateFmt = if (Lang.en) java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", java.util.Locale.US)
                          else java.time.format.DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", java.util.Locale.CHINA)
            DiaryData(
                dStr,
                date.format(dateFmt),
                day.resortName ?: "",
                day.resortKey?.let { k -> c.count { it.resortKey == k && it.date <= date } } ?: 0,
                a.stats.runCount, a.stats.runVertical, a.stats.maxSpeed * 3.6, a.stats.runDistance / 1000, project(a),
                range.first, range.second, profileLine(a), projectOsm(a, osm), proj, labels, startPt, endPt, a,
                today = (cs.resorts + cs.achievements).filter { it.earned && it.date == dStr },
                top = cs.highlights.take(5),
                seasonDays = cs.skiDays, resorts = cs.resorts.size, countries = cs.countries,
                next = cs.achievements.filter { !it.earned && it.progress > 0 }.maxByOrNull { it.progress },
                code = code,
            )
        }

        // Altitude (x = position along the ride, height = altitude). Empty with fewer than two samples or no time span.
        private fun profileLine(a: Analysis): List<Triple<Float, Float, Boolean>> {
            val samples = Profile.samples(a, 240)
            if (samples.size < 2) return emptyList()
            val t0 = samples.first().t; val t1 = samples.last().t
            // This also guards the division by (t1 − t0) below.
            if (t1 <= t0) return emptyList()
            // The range is at least 1 m, so a flat day does not divide by zero. The 1 − … flip
            // puts the highest altitude at 0, the top of a y-down canvas.
            val lo = a.stats.minAlt; val hi = maxOf(a.stats.maxAlt, lo + 1.0)
            return samples.map { s ->
                Triple((s.t - t0).toFloat() / (t1 - t0), (1.0 - (s.alt - lo) / (hi - lo)).toFloat(), s.type == SegType.RUN)
            }
        }

        // OSM pistes + lift lines of the day's resort: the sessions' resort, else the nearest resort within its
        // radius plus 2 km of the first fix. Null when loading fails.
        private suspend fun osmFor(date: LocalDate, a: Analysis): OsmData? {
            val db = SkiApp.db
            val sessions = db.sessions().between(Days.startMs(date), Days.endMs(date))
            val resorts = db.resorts().all()
            // The first session on this date that has a resortId decides the resort.
            val resort = sessions.firstNotNullOfOrNull(RideSession::resortId)
                ?.let { id -> resorts.firstOrNull { it.id == id } }
                ?: a.fixes.firstOrNull()?.let { f ->
                    resorts.map { it to GeoMath.distance(f.lat, f.lon, it.lat, it.lon) }
                        .filter { it.second < (it.first.radiusKm * 1000 + 2000) }.minByOrNull { it.second }?.first
                }
            return runCatching { OsmRepository.load(resort) }.getOrNull()
        }

        // Fit-to-rect frame (longitude × cos(centerLat) keeps the proportions unwarped).
        fun frame(fx: List<Fix>): DiaryFrame {
            // At 45° latitude cos is about 0.707, so one degree of longitude counts as 0.707 of a
            // degree of latitude.
            val cosLat = kotlin.math.cos(fx.map { it.lat }.average() * PI / 180)
            val xs = fx.map { it.lon * cosLat }; val ys = fx.map { it.lat }
            // Needs at least one fix. On an empty list these !! calls throw.
            val mnX = xs.minOrNull()!!; val mxX = xs.maxOrNull()!!; val mnY = ys.minOrNull()!!; val mxY = ys.maxOrNull()!!
            val wX = mxX - mnX; val wY = mxY - mnY
            // Span is the larger of the two extents, so both axes share one scale, and the shorter
            // axis is centered by its offset. For example, wX = 0.02 and wY = 0.01 give span 0.02
            // and offY 0.005. The 1e-6 floor stops a division by zero when every fix sits on one
            // spot.
            val span = maxOf(wX, wY, 1e-6); val offX = (span - wX) / 2; val offY = (span - wY) / 2
            return DiaryFrame(cosLat, mnX, mnY, span, offX, offY)
        }

        // OSM pistes + lifts as dimmed background (false=run, true=lift); lines with fewer than two points or
        // without any point within 0.15 of the frame are skipped.
        private fun projectOsm(a: Analysis, o: OsmData?): List<Pair<Boolean, List<Offset>>> {
            val osm = o ?: return emptyList(); if (a.fixes.size < 2) return emptyList()
            val f = frame(a.fixes)
            return osm.lines.map { l ->
                val pts = l.lats.indices.map { i -> f.pt(l.lats[i], l.lons[i]) }
                // Frame coordinates run 0..1 inside the ride's box. The 0.15 margin keeps lines
                // that only enter just outside it.
                if (pts.size < 2 || pts.none { it.x > -0.15f && it.x < 1.15f && it.y > -0.15f && it.y < 1.15f }) null
                else (l.kind == OsmKind.LIFT) to pts
            }.filterNotNull()
        }

        // Thin to about 1500 points overall, project each non-idle segment into the frame, and keep each
        // point's speed (0 when missing) so the share image can color the line by speed.
        private fun project(a: Analysis): List<DiaryLine> {
            val fx = a.fixes; if (fx.size < 2) return emptyList()
            val f = frame(fx)
            // Integer division: 4500 fixes give stride 3, and anything under 3000 keeps every
            // point.
            val stride = maxOf(1, fx.size / 1500)
            return a.segments.filter { it.type != SegType.IDLE }.map { s ->
                val idx = (s.start..s.end step stride).toList()
                DiaryLine(s.type == SegType.RUN,
                    idx.map { f.pt(fx[it].lat, fx[it].lon) }, idx.map { if (it in a.speed.indices) a.speed[it] else 0.0 })
            }
        }
    }
}
