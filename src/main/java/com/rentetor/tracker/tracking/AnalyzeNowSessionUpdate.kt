package com.rentetor.tracker.tracking

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.data.RideSession
import com.rentetor.tracker.geo.GeoMath
import kotlinx.coroutines.sync.withLock

/** Updates the session row with the analysed stats and the nearest resort. */
internal class AnalyzeNowSessionUpdate(private val service: TrackingService, private val analysis: Analysis, private val sid: Long, private val st: Long, private val stats: DayStats) {
    suspend operator fun invoke() {
        // The row is read and written under dbLock, so another writer holding the lock cannot
        // change it between the two.
        service.dbLock.withLock {
            val db = SkiApp.db
            val first = analysis.fixes.firstOrNull()
            // Nearest resort whose radius (plus a 2 km margin) contains the first fix.
            val resortId = if (first == null) null else db.resorts().all()
                .map { it to GeoMath.distance(first.lat, first.lon, it.lat, it.lon) }
                .filter { (r, d) -> d <= r.radiusKm * 1000 + 2000 }.minByOrNull { it.second }?.first?.id
            // Re-read the row inside dbLock; create a fresh one if it is missing.
            val s0 = db.sessions().get(sid) ?: RideSession(sid, st)
            // A null resortId keeps the stored one, so no fixes or no match never clears it. The
            // run stats are always overwritten. A 3 km radius accepts fixes within 5000 m.
            db.sessions().update(s0.copy(resortId = resortId ?: s0.resortId, runCount = stats.runCount, runVertical = stats.runVertical,
                runDistance = stats.runDistance, maxSpeed = stats.maxSpeed))
        }
    }
}
