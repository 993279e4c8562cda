/*
 * Feeds a hand-built GnssStatus through Robolectric's LocationManager shadow and checks
 * GnssMonitor.state. Two satellites are marked as used in the fix and one BeiDou satellite is not.
 * That gives a total of 3, a fixCount of 2 and two constellations, GPS and BeiDou. The monitor is
 * unwatched both before and after the test, so no registration crosses test boundaries.
 */
package com.rentetor.tracker.tracking

import android.Manifest
import android.app.Application
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GnssMonitorTest {
    @Test fun stateCountsUsedAndUnusedSatellites() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        GnssMonitor.unwatch(app) // a registration left by an earlier test in this JVM
        GnssMonitor.start(app)
        val status = GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38f, 45f, 120f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 12, 31f, 20f, 200f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 30, 18f, 8f, 60f, false, false, false, false, 0f, false, 0f)
            .build()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateGnssStatus(status)
        // The status callback is posted to the main looper; idling it delivers the callback before
        // state is read.
        shadowOf(Looper.getMainLooper()).idle()
        val s = GnssMonitor.state.value
        assertEquals(listOf(3, 2, 2), listOf(s.total, s.fixCount, s.constellationCount))
        // inView counts both BeiDou satellites, the used one and the unused one.
        assertEquals(2, s.inView(GnssStatus.CONSTELLATION_BEIDOU))
        assertTrue(s.supported && s.sats.single { it.svid == 30 }.let { !it.used && it.presentInView })
        GnssMonitor.unwatch(app)
    }
}
