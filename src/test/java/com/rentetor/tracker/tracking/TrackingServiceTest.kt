/*
 * Drives TrackingService by hand under Robolectric and checks what it writes to Room. The three
 * cases are a full record-and-stop cycle fed by FixFeed, the resumption of a session whose id is
 * stored under "active" in the "tracking" preferences, and a stop that arrives while a session is
 * still opening. Robolectric only records started services, so each test builds the service and
 * calls startCommand itself, with later intents delivered to the same instance. TrackingState.live
 * is shared by all three tests, so each waits for recording to turn off before it ends.
 */
package com.rentetor.tracker.tracking

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.RideSession
import com.rentetor.tracker.data.TrackPoint
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.ui.FixFeed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    /**
     * waitFor polls cond for up to 20 s, idling the main looper between tries. It then asserts
     * once more, so a timeout fails the test instead of passing silently.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    @Test fun recordsLiftAndTwoRunsIntoRoom() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val server = startTestServer()   // the announcer's weather look-up goes to the stub
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TrackingService.start(app)
        // start only queues an intent; nextStartedService takes that intent, and startCommand runs
        // it with startId 1.
        val svc = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Recording and a positive session id together show that the session row has been
        // inserted.
        waitFor { TrackingState.live.value.recording && TrackingState.live.value.sessionId > 0 }
        val sid = TrackingState.live.value.sessionId

        // Down 300 m at 10 m/s, up the lift 300 m in 400 s, down again; one fix every 2 s.
        FixFeed(app, 45.0, 7.0, 2300.0).run { leg(150, -10.0, -2.0, 10f); leg(400, 3.0, 0.75, 3f); leg(150, -10.0, -2.0, 10f) }
        shadowOf(Looper.getMainLooper()).idle()

        TrackingService.stop(app)
        // The stop intent queued by TrackingService.stop goes to the same service instance, with
        // startId 2.
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { !TrackingState.live.value.recording }
        val session = runBlocking { SkiApp.db.sessions().get(sid) }!!
        assertEquals(2, session.runCount)
        // Two runs of 300 m each give about 600 m, so the check only needs more than 500.
        assertTrue(session.runVertical > 500)
        // Every fix comes in on the gps and the passive registration; both copies are stored.
        assertEquals(350, runBlocking { SkiApp.db.points().forSessions(listOf(sid)) }.map { it.time }.distinct().size)
        assertTrue(session.endTime!! > session.startTime)
        server.stop()
    }

    @Test fun resumesAnUnfinishedSessionWithin12Hours() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // One hour ago is inside the 12-hour resume window.
        val start = System.currentTimeMillis() - 3_600_000
        val id = runBlocking {
            SkiApp.db.sessions().insert(RideSession(startTime = start)).also { sid ->
                SkiApp.db.points().insertAll((1..12).map { TrackPoint(sessionId = sid, time = start + it * 1000L, lat = 45.0, lon = 7.0, altitude = 2000.0) })
            }
        }
        // The stored "active" id is what the service reads to resume; the service is then started
        // with no intent at all.
        app.getSharedPreferences("tracking", Context.MODE_PRIVATE).edit().putLong("active", id).commit()
        val svc = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        waitFor { TrackingState.live.value.recording }
        assertEquals(listOf(id, start, 12L), TrackingState.live.value.run { listOf(sessionId, startTime, pointCount.toLong()) })
        svc.withIntent(Intent(app, TrackingService::class.java).setAction(TrackingService.ACTION_STOP)).startCommand(0, 2)
        waitFor { !TrackingState.live.value.recording }   // TrackingState outlives the test
    }

    @Test fun aStopWhileTheSessionOpensLeavesNoLocationListener() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The stop follows the first start immediately, before the session can finish opening.
        val svc = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        svc.withIntent(Intent(app, TrackingService::class.java).setAction(TrackingService.ACTION_STOP)).startCommand(0, 2)
        waitFor { shadowOf(svc.get()).isStoppedBySelf }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // After the service stops itself, the test waits up to 3 s for a listener to appear late.
        // It passes only if none ever registers.
        val end = System.currentTimeMillis() + 3000   // time for the session's opening to finish
        while (lm.locationUpdateListeners.isEmpty() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(lm.locationUpdateListeners.isEmpty())
    }
}
