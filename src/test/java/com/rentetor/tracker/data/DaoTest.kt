/*
 * Round-trips a session and its track points through SkiApp.db's DAOs. It inserts a session,
 * updates it through a copy, inserts two points out of time order, reads everything back and then
 * deletes it. forSessions is expected to return points sorted by time. The test also checks the
 * nullable barometric altitude and that toFix carries the speed.
 */
package com.rentetor.tracker.data

import com.rentetor.tracker.SkiApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    @Test
    fun sessionAndPointsRoundTripAndDelete() = runBlocking {
        val db = SkiApp.db
        // insert returns the generated row id, which both DAOs use below.
        val id = db.sessions().insert(RideSession(startTime = 1_000L))
        // get returns null for an unknown id; the update writes back a copy with the end time and
        // run count changed.
        db.sessions().update(db.sessions().get(id)!!.copy(endTime = 9_000L, runCount = 2))
        db.points().insertAll(listOf(
            TrackPoint(sessionId = id, time = 3_000L, lat = 1.0, lon = 2.0, altitude = 1500.0, altitudeBaro = 1498.0),
            TrackPoint(sessionId = id, time = 2_000L, lat = 1.1, lon = 2.1, altitude = 1510.0, speed = 4f),
        ))
        val s = db.sessions().get(id)!!
        assertEquals(9_000L, s.endTime)
        assertEquals(2, s.runCount)
        val pts = db.points().forSessions(listOf(id))
        // The points were inserted as 3000 then 2000, so this order comes from the query and not
        // from insertion.
        assertEquals(listOf(2_000L, 3_000L), pts.map { it.time })
        // After sorting, index 1 is the 3000 ms point, the only one given a barometric altitude.
        assertEquals(1498.0, pts[1].altitudeBaro!!, 0.0)
        assertEquals(4f, pts[0].toFix().speed)

        // Points are deleted before their session.
        db.points().deleteForSessions(listOf(id))
        db.sessions().delete(listOf(id))
        assertNull(db.sessions().get(id))
        assertEquals(0, db.points().forSessions(listOf(id)).size)
    }
}
