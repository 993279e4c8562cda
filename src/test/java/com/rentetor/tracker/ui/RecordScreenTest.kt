/*
 * Drives RecordScreen with Robolectric standing in for the platform. Started services are only
 * recorded, so tests build TrackingService or GroupService from the recorded intent. Location and
 * GNSS updates are injected through the LocationManager shadow. until polls state such as
 * TrackingState and GroupState while draining the main looper, because that state changes outside
 * the Compose test clock. One test records twenty fixes, stops through the confirmation, checks
 * the ended session in the database and files a four-star review. The others check the satellite
 * count after a permission grant and the squad panel's leave flow.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.ReviewComposable
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.tracking.TrackingService
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 20 s and runs the main looper's pending work on each turn, so service callbacks
     * posted there can proceed. The final assertTrue makes a timeout fail the test.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    /** Signed in, with three runs saved earlier today: the stop asks for a review, which reaches the server. */
    @Test fun startsAndStopsARecordingFromThePageThenReviews() {
        val server = startTestServer()
        val app = compose.activity.application
        runBlocking { Api.register("rita", "secret12", "Rita"); repeat(3) { seedDay("Testberg $it") } }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        compose.show {
            val nav = rememberNavController()
            NavHost(nav, "record") {
                composable("record") { RecordScreen(nav) }
                // The review route takes stars as an Int argument. ReviewComposable(nav) returns
                // the route's content, which is called with the AnimatedContentScope receiver and
                // the back stack entry.
                composable("review?stars={stars}", listOf(navArgument("stars") { type = NavType.IntType })) { ReviewComposable(nav)(this, it) }
            }
        }
        compose.onNodeWithText(L("开始记录", "Start recording")).performClick()
        // Kept so that the later stop intent reaches this same service instance.
        val svc = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // A positive sessionId shows the service has opened its session, and the fixes below are
        // recorded against it.
        until { TrackingState.live.value.sessionId > 0 }
        val sid = TrackingState.live.value.sessionId
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        var t = System.currentTimeMillis()
        // Twenty fixes 2 s apart, each moving 0.0002° south and 4 m lower at 10 m/s with 5 m
        // accuracy; fix 1 is at 44.9998°, 2296 m. The nanosecond clock is set from the same
        // millisecond value so both times agree.
        for (i in 1..20) lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            t += 2000; it.latitude = 45.0 - i * 0.0002; it.longitude = 7.0; it.altitude = 2300.0 - i * 4; it.speed = 10f; it.accuracy = 5f
            it.time = t; it.elapsedRealtimeNanos = t * 1_000_000
        })
        // Delivers the simulated locations to listeners registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForText("36.0")   // 10 m/s as km/h
        compose.onNodeWithText(L("结束记录", "Stop recording")).performClick()
        // The first click opens a confirmation; this second click confirms the stop.
        compose.onNodeWithText(L("结束", "Stop")).performClick()
        // Skips any other services started meanwhile until it reaches the stop intent, then
        // delivers it with start id 2.
        val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action == TrackingService.ACTION_STOP }
        svc.withIntent(stop).startCommand(0, 2)
        until { !TrackingState.live.value.recording }
        compose.waitForText(L("开始记录", "Start recording"))
        // The session is read from the app's database by id; a set endTime shows the stop closed
        // it.
        val session = runBlocking { SkiApp.db.sessions().get(sid) }
        assertTrue(session?.endTime != null)
        compose.waitForText(L("今天滑得开心吗？", "Enjoyed today?"))
        // Index 3 is the fourth star, which the review route receives and shows as "Submit 4★".
        compose.onAllNodesWithText("☆")[3].performTouchInput { click() }
        compose.onNodeWithText(L("去评价", "Rate")).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Great for ski days")
        compose.onNodeWithText(L("提交 4★", "Submit 4★")).performScrollTo().performClick()
        // Polls the server until it holds a review with the same stars and text.
        compose.waitUntil(20_000) { runBlocking { Api.myReviews() }.any { it.stars == 4 && it.text == "Great for ski days" } }
        server.stop()
    }

    @Test fun grantingLocationAtStartStartsTheSatelliteMonitor() {
        val app = compose.activity.application
        compose.show { RecordScreen(rememberNavController()) } // AppNav has left, its GnssMonitor registration with it
        compose.onNodeWithText(L("开始记录", "Start recording")).performClick()
        // The click asked for permissions; the same ones are granted in the shadow and then
        // reported back. Zeros mean PERMISSION_GRANTED.
        val req = shadowOf(compose.activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size)) }
        // One GPS satellite with ephemeris, almanac and used-in-fix set, so the monitor reports
        // one of one in use.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38f, 45f, 120f, true, true, true, false, 0f, false, 0f).build())
        compose.waitForText(L("在用 1/1 颗", "1/1 used"), substring = true)
    }

    @Test fun squadPanelShowsMembersAndLeaves() {
        val server = startTestServer()
        val app = compose.activity.application
        // Joins room "000000" on the configured server, then builds GroupService from the recorded
        // start intent, which the join needs before any members arrive.
        GroupService.join(app, GroupPrefs.server(app), "000000")
        Robolectric.buildService(GroupService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The member id "g_testbuddy" shows the server has sent the room's other member, so the
        // panel has someone to list.
        until { "g_testbuddy" in GroupState.ui.value.members }
        compose.show { RecordScreen(rememberNavController()) }
        compose.waitForText("Test buddy")
        compose.onNodeWithText(L("退出小队", "Leave")).performClick()
        // Confirms the leave dialog by its Chinese button text.
        compose.onNodeWithText("退出").performClick()
        // The group turns inactive once the leave has gone through.
        until { !GroupState.ui.value.active }
        server.stop()
    }
}
