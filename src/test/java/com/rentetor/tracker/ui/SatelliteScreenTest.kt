/*
 * Checks that SatelliteScreen shows what GnssMonitor derives from a GNSS status. Fine location is
 * granted, the screen is shown, and Robolectric's LocationManager delivers a status with two
 * satellites. The test then waits until GnssMonitor's state counts both and its summary text is on
 * screen.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.tracking.GnssMonitor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SatelliteScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun showsSatellitesFromGnssStatus() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        GnssMonitor.unwatch(compose.activity) // a registration left by an earlier test in this JVM
        compose.show { SatelliteScreen(rememberNavController()) }
        compose.waitForIdle()
        // The two satellites are one GPS and one BeiDou, each flagged as used in the fix.
        shadowOf(compose.activity.application.getSystemService(LocationManager::class.java)).simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38f, 45f, 120f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 12, 31f, 20f, 200f, true, true, true, false, 0f, false, 0f)
            .build())
        // Idling the main looper lets the queued status callbacks run before the wait starts.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(5_000) { GnssMonitor.state.value.total == 2 }
        compose.waitForText(GnssMonitor.summary(GnssMonitor.state.value))
        // Unregisters again so the next test in this JVM starts with no watch in place.
        GnssMonitor.unwatch(compose.activity)
    }
}
