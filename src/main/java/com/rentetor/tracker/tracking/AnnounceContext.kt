package com.rentetor.tracker.tracking

import android.content.Context

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.analysis.Segment
import com.rentetor.tracker.beta.Honors
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.osm.OsmKind
import com.rentetor.tracker.osm.OsmRepository

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Data the spoken announcements need, kept warm outside the Activity lifecycle:
 *  • a weather brief for the resort under the current GPS fix, cached per day
 *    (top vs bottom of the lifts) so segment announcements can mention it;
 *  • the honors baseline used by the hint rule.
 *
 * Everything is best-effort: each source can be missing (offline, no resort in
 * range).
 */
object AnnounceContext {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("announce", Context.MODE_PRIVATE)
    private fun today() = LocalDate.now().toString()

    @Volatile var lastLat: Double? = null
        private set
    @Volatile var lastLon: Double? = null
        private set

    /** Feed every GPS fix; on the first fix of the day, warm the weather +
     *  honors cache so announcements are instant later. */
    fun noteFix(ctx: Context, lat: Double, lon: Double) {
        lastLat = lat; lastLon = lon
        // The day is marked before the launch, so a failed preparation is not retried from here
        // until the next day.
        if (noted == today()) return
        noted = today()
        com.rentetor.tracker.SkiApp.scope.launch {
            // The application context keeps the background job from holding on to an Activity.
            runCatching { prepare(ctx.applicationContext, lat, lon, fetch = true) }
        }
    }

    /** Today's cached weather brief, or null when there is none for today. */
    fun weather(ctx: Context): WeatherBrief? = runCatching {
        // Any other day's cache counts as absent, and malformed JSON also gives null.
        val j = prefs(ctx).getString("wx", null)?.let { JSONObject(it) } ?: return null
        if (j.getString("day") != today()) return null
        WeatherBrief(
            j.getString("day"),
            j.int("code"),
            j.optBoolean("two"),
            j.dbl("tmin"),
            j.dbl("tmax"),
            j.dbl("bmin"),
            j.dbl("bmax"),
            j.dbl("snow"),
            j.int("wind"),
            j.int("gust"),
        )
    }.getOrNull()

    /**
     * Missing or null keys and a null object all give null, never an exception.
     */
    private fun JSONObject?.dbl(k: String) = if (this == null || isNull(k) || !has(k)) null else getDouble(k)

    private fun JSONObject?.int(k: String) = if (this == null || isNull(k) || !has(k)) null else getInt(k)

    @Volatile private var loading = false

    suspend fun prepare(ctx: Context, lat: Double?, lon: Double?, fetch: Boolean) {
        val day = today()
        val today = LocalDate.now()

        val osmEntry =
            if (lat != null && lon != null) BuiltinResorts.index(ctx).entries
                .map { it to GeoMath.distance(lat, lon, it.lat, it.lon) }
                .filter { it.second <= it.first.radiusKm * 1000 + 2000 }
                .minByOrNull { it.second }?.first else null
        val myResort =
            if (lat != null && lon != null) runCatching { SkiApp.db.resorts().all() }.getOrDefault(emptyList())
                .map { it to GeoMath.distance(lat, lon, it.lat, it.lon) }
                .filter { it.second <= it.first.radiusKm * 1000 + 2000 }
                .minByOrNull { it.second }?.first else null
        // A bundled resort wins over one of the user's own resorts when both are in range.
        resortKey = osmEntry?.id ?: myResort?.let { "my-${it.id}" }

        if (base.day != day) {
            // The baseline uses only past days with runs and no demo data, so today's progress is
            // compared against earlier days only.
            val past = runCatching { Honors.loadDays(ctx) }.getOrDefault(emptyList()).filter { !it.demo && it.runs > 0 && it.date < today }
            // Distance is divided by 1000 and top speed is multiplied by 3.6 (10 m/s becomes 36
            // km/h).
            base = HonorBase(
                day,
                past.size,
                past.sumOf { it.vertical },
                past.sumOf { it.distance } / 1000,
                past.maxOfOrNull { it.vertical } ?: 0.0,
                (past.maxOfOrNull { it.maxSpeed } ?: 0.0) * 3.6,
                past.mapNotNull { it.resortKey }.toSet(),
            )
        }
        // Fetch only when there is a resort to anchor the forecast: a bundled
        // OSM resort or one of the user's own resorts.
        if (!fetch || weather(ctx) != null || loading || osmEntry == null && myResort == null) return
        // Blocks a second fetch while one is running; the finally block clears it on every early
        // return.
        loading = true
        try {
            val data = runCatching {
                val file = osmEntry?.file
                if (file != null) ctx.assets.open(file).bufferedReader().use { OsmRepository.parse(it.readText()) }
                else OsmRepository.load(myResort)
            }.getOrNull()
            val liftPts =
                data?.lines
                    ?.filter { it.kind == OsmKind.LIFT && it.lats.isNotEmpty() }
                    ?.flatMap { listOf(it.lats.first() to it.lons.first(), it.lats.last() to it.lons.last()) }
                    ?.distinct()
                    ?: emptyList()
            // Thins the lift endpoints to at most about 40, keeping every ceil(size / 40)-th one;
            // 100 points give a step of 3 and keep 34.
            val pts = if (liftPts.size > 40) liftPts.filterIndexed { i, _ -> i % ((liftPts.size + 39) / 40) == 0 } else liftPts
            // When osmEntry is null, the guard above means myResort is not null.
            val rLat = osmEntry?.lat ?: myResort!!.lat
            val rLon = osmEntry?.lon ?: myResort!!.lon
            val s = runCatching { Api.weather(rLat, rLon, day, day, pts) }.getOrNull() ?: return
            val daysArr = s.optJSONArray("days") ?: return
            // Prefers the entry for today and falls back to the first day returned.
            val wd = (0 until daysArr.length()).map { daysArr.getJSONObject(it) }.let { list -> list.firstOrNull { it.optString("date") == day } ?: list.firstOrNull() } ?: return
            val ptsArr = wd.optJSONArray("pts")
            val n = ptsArr?.length() ?: 0
            // The last point counts as the top and the first as the bottom; with one point both
            // read the same object.
            val top = if (n > 0) ptsArr!!.optJSONObject(n - 1) else null
            val bot = if (n > 0) ptsArr!!.optJSONObject(0) else null
            val j = JSONObject()
                .put("day", day)
                .put("two", n >= 2)
                .put("code", wd.int("code") ?: JSONObject.NULL)
                .put("tmin", top.dbl("tmin") ?: JSONObject.NULL)
                .put("tmax", top.dbl("tmax") ?: JSONObject.NULL)
                .put("bmin", bot.dbl("tmin") ?: JSONObject.NULL)
                .put("bmax", bot.dbl("tmax") ?: JSONObject.NULL)
                .put("snow", top.dbl("snow") ?: JSONObject.NULL)
                .put("wind", top.int("wind") ?: JSONObject.NULL)
                .put("gust", top.int("gust") ?: JSONObject.NULL)
            prefs(ctx).edit().putString("wx", j.toString()).apply()
        } finally {
            loading = false
        }
    }

    /** Conditions dangerous enough to re-announce within the two-hour quiet window. */
    private fun severe(w: WeatherBrief): Boolean =
        (w.wind ?: 0) >= 30 || (w.gust ?: 0) >= 60 || (w.snow ?: 0.0) >= 10 || (w.topMin ?: 0.0) <= -20 || (w.code ?: -1) in listOf(75, 86, 95, 96, 99)

    /** Builds the announcement input; a preview reads state without recording what was said. */
    fun input(ctx: Context, s: DayStats, last: Segment?, startMs: Long?, preview: Boolean): Announce.Input {
        val p = prefs(ctx)
        val sameDay = p.getString("stDay", null) == today()
        val now = System.currentTimeMillis()
        val e = p.edit()
        // The first recording call of a new day resets the per-day state; previews never write.
        if (!sameDay && !preview) {
            e.putString("stDay", today()).putLong("wxAt", 0L).putStringSet("said", emptySet()).remove("lastHint")
        }
        var wx = weather(ctx)
        if (wx != null) {
            // On a new day the stored time is from an earlier day, so it is ignored.
            val at = if (sameDay) p.getLong("wxAt", 0L) else 0L
            // Weather is repeated at most every two hours unless it is severe.
            if (!preview && at != 0L && now - at < 7_200_000L && !severe(wx)) wx = null
            else if (!preview) e.putLong("wxAt", now)
        }
        val said: Set<String> = if (sameDay) p.getStringSet("said", emptySet()) ?: emptySet() else emptySet()
        // Hints are picked only once the baseline has been built for today.
        val picked =
            if (base.day == today()) Announce.pickHint(base, s, resortKey, said, if (sameDay) p.getString("lastHint", null) else null)
            else null
        val hint = if (picked != null) {
            val (key, h) = picked
            if (!preview) {
                // "c_" hints are said once per day.
                if (key.startsWith("c_")) e.putStringSet("said", said + key)
                e.putString("lastHint", key)
            }
            h
        } else null
        if (!preview) e.apply()
        // Whole minutes, truncated: 95 s gives 1.
        val minutes = startMs?.let { ((now - it) / 60_000).toInt() }
        return Announce.Input(s, last, LocalTime.now(), minutes, wx, hint, (1..4).random())
    }

    @Volatile var base = HonorBase()  // honors baseline for today's hint rule
        private set
    @Volatile var resortKey: String? = null  // closest resort in range: bundled id or "my-<id>", when known
        private set
    @Volatile private var noted = ""      // day for which the daily preparation was started
}
