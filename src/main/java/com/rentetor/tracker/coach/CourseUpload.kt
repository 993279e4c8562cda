package com.rentetor.tracker.coach

import com.rentetor.tracker.beta.Diag
import kotlinx.coroutines.sync.withLock

// Live-course upload. While a course's window is open this uploads your local track to
// the course, so it can be scored without you ending the ride. Points are taken from the
// local point log, thinned, gzipped and base64-encoded (Base64.NO_WRAP); the summary uses
// RideAnalyzer's numbers. Failures are logged, never shown.
object CourseUpload {

    private const val MIN = 60_000L

    // Persisted upload state per course id; this is the only registry the uploader iterates.
    private data class Entry(
        val id: String, val start: Long, val hi: Long, val resortId: String,
        val seq: Int, val last: Long,
    )

    private val prefs
        get() = com.rentetor.tracker.SkiApp.instance
            .getSharedPreferences("courseup", android.content.Context.MODE_PRIVATE)

    private fun load(): MutableMap<String, Entry> {
        // Unreadable stored JSON yields an empty map, which the next save then overwrites.
        val root = try { org.json.JSONObject(prefs.getString("list", "{}")!!) } catch (_: Throwable) { org.json.JSONObject() }
        return buildMap {
            for (id in root.keys()) {
                val o = root.optJSONObject(id) ?: continue
                put(id, Entry(id, o.optLong("start"), o.optLong("hi"),
                    o.optString("resortId"), o.optInt("seq", 0), o.optLong("last")))
            }
        }.toMutableMap()
    }

    private fun save(m: Map<String, Entry>) {
        val root = org.json.JSONObject()
        for (e in m.values) root.put(e.id, org.json.JSONObject()
            .put("start", e.start).put("hi", e.hi).put("resortId", e.resortId)
            .put("seq", e.seq).put("last", e.last))
        prefs.edit().putString("list", root.toString()).apply()
    }

    /** Register/refresh a course. Keeps seq/last so a re-register doesn't upload again
     *  from the start. */
    fun register(c: com.rentetor.tracker.account.CourseInfo) = synchronized(this) {
        val m = load()
        val old = m[c.id]
        m[c.id] = Entry(c.id, c.start, c.endOrAuto, c.resortId, old?.seq ?: 0, old?.last ?: 0L)
        save(m)
    }

    /** Ids currently active (or starting within 30 minutes). */
    fun activeIds(now: Long = System.currentTimeMillis()): List<String> =
        load().values.filter { now in (it.start - 30 * MIN)..(it.hi + 30 * MIN) }.map { it.id }

    /** Discover courses from the backend group list; only new ids cost a get call. */
    private suspend fun discover() {
        val known = load().keys
        val ids = runCatching { com.rentetor.tracker.account.Api.groups() }
            .getOrNull().orEmpty()
            .map { it.course }.filter { it.isNotBlank() && it !in known }
        for (cid in ids) {
            runCatching { com.rentetor.tracker.account.Api.courseGet(cid).course }.getOrNull()
                ?.let { register(it) }
        }
    }

    /** One cycle: discovers new courses, uploads each open course's new points and drops
     *  entries that are finished or long expired. Fails silently (errors go to Diag). */
    suspend fun tick(ctx: android.content.Context = com.rentetor.tracker.SkiApp.instance): Unit = lock.withLock {
        // Without a signed-in user, nothing is loaded or saved and stored state stays as it is.
        if (com.rentetor.tracker.account.Api.me.value == null) return
        runCatching { discover() }
        val now = System.currentTimeMillis()
        val m = load()
        // Iterates a copy because entries are removed from m inside the loop.
        val orig = m.values.toList()
        for (e in orig) {
            val lo = e.start - 30 * MIN
            if (now < lo) continue
            // Finished: the window is well past and the upload reached near its end.
            if (now > e.hi + 90 * MIN && e.seq > 0 && e.last >= e.hi + 25 * MIN) {
                m.remove(e.id)
                continue
            }
            // Expired long ago without a complete upload.
            if (now > e.hi + 4350 * MIN) {
                m.remove(e.id)
                continue
            }
            // Points are read only up to hi + 30 min; a null result leaves the entry unchanged.
            runCatching { uploadOne(e, lo, minOf(now, e.hi + 30 * MIN)) }
                .onSuccess { ne -> if (ne != null) m[e.id] = ne }
                .onFailure { Diag.log("course upload ${e.id}: ${it.message}") }
        }
        // Apply this cycle's removals and progress onto the current stored map, keeping
        // entries registered or refreshed while the uploads ran.
        synchronized(this) {
            val cur = load()
            for (e in orig) {
                val ne = m[e.id]
                if (ne == null) cur.remove(e.id)
                else if (ne != e) cur[e.id]?.let { cur[e.id] = it.copy(seq = ne.seq, last = ne.last) }
            }
            save(cur)
        }
    }

    private fun List<com.rentetor.tracker.data.TrackPoint>.stats() =
        com.rentetor.tracker.analysis.RideAnalyzer.analyze(map { it.toFix() }).stats

    /** Upload one course's unsent tail. Returns the updated entry, or null if nothing queued. */
    private suspend fun uploadOne(e: Entry, lo: Long, to: Long): Entry? {
        val fixes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            com.rentetor.tracker.SkiApp.db.points().between(lo, to)
        }
        if (fixes.isEmpty()) return null
        val fresh = fixes.filter { it.time > e.last }
        // When seq is 0, an upload goes out even with no fresh points, so the first request can
        // carry an empty pts array and only the summary.
        if (fresh.isEmpty() && e.seq > 0) return null  // already covered
        val t0 = (fresh.firstOrNull() ?: fixes.first()).time
        // Thin to one point per 5 s, counted from the last point sent.
        val arr = org.json.JSONArray(); var sentLast = e.last
        for (f in fresh) {
            // Thinning counts from the previous upload's last point, so a fresh point under 5 s
            // after it is skipped: with last=100000, a point at 103000 is dropped and one at
            // 105000 is kept.
            if (f.time - sentLast < 5000) continue
            arr.put(org.json.JSONArray()
                .put((f.time - t0) / 1000.0)   // seconds since t0
                .put(round6(f.lat)).put(round6(f.lon))
                .put(Math.round(f.altitude)).put(Math.round(f.accuracy))
                .put(Math.round(f.speed * 10) / 10.0))
            sentLast = f.time
        }
        val s = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) { fixes.stats() }
        val summary = org.json.JSONObject()
            .put("runs", s.runCount).put("lifts", s.liftCount)
            .put("distanceM", s.runDistance.toInt()).put("verticalM", s.runVertical.toInt())
            .put("maxKmh", Math.round(s.maxSpeed * 36) / 10.0)
            .put("durationS", s.runTimeMs / 1000)
        if (e.resortId.isNotBlank()) summary.put("resortId", e.resortId)

        // gzip(pts array JSON) → base64.
        val gz = java.io.ByteArrayOutputStream()
        // use() closes the gzip stream, which writes its trailer before gz is read.
        java.util.zip.GZIPOutputStream(gz).use { it.write(arr.toString().toByteArray()) }
        val seq = e.seq + 1
        val req = org.json.JSONObject()
            .put("courseId", e.id).put("seq", seq).put("t0", t0)
            .put("pts", android.util.Base64.encodeToString(gz.toByteArray(), android.util.Base64.NO_WRAP))
            .put("summary", summary)
        com.rentetor.tracker.account.Api.courseUpload(req)
        // last moves to the newest fresh point even if thinning dropped it, so dropped points are
        // never reconsidered.
        return e.copy(seq = seq, last = maxOf(e.last, fresh.lastOrNull()?.time ?: e.last))
    }

    /**
     * Rounds to six decimals: 46.1234567 becomes 46.123457.
     */
    private fun round6(x: Double) = Math.round(x * 1_000_000) / 1e6

    private val lock = kotlinx.coroutines.sync.Mutex()
}
