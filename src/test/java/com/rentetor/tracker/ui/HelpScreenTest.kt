/*
 * Checks that the help screen's join button connects the app to the room "000000" on a local test
 * server. The test grants location and audio permissions and replaces MainActivity's content with
 * HelpScreen. It scrolls the list until the button is composed and clicks it. Robolectric only
 * records started services, so the test then builds GroupService from that recorded intent and
 * polls the shared GroupState until it reports CONNECTED. The @After hook leaves the group before
 * stopping the server, so the next test starts with no group.
 */
package com.rentetor.tracker.ui

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.group.ConnStatus
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.startTestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Field initialisers run for each test method's new instance, so every test gets its own
     * server.
     */
    private val server = startTestServer()

    @After fun stop() {
        // GroupState is read statically, so it outlives this instance; leaving here keeps a joined
        // room from leaking into later tests.
        GroupService.leave(compose.activity)
        server.stop()
    }

    @Test
    fun helpJoinsTheTestRoom() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // setContent has to run on the UI thread; it replaces the activity's own UI with the help
        // screen alone.
        compose.runOnUiThread { compose.activity.setContent { HelpScreen(rememberNavController()) } }
        val join = "Start: join the test room"
        // The button may lie below the fold, and a lazy list has no node for it until scrolled
        // there, so onNodeWithText alone could miss it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(join))
        compose.onNodeWithText(join).performClick()
        compose.onNodeWithText("Joined the test room").assertExists()
        // The service GroupService.join started, run as the system would.
        Robolectric.buildService(GroupService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The connection is made on other threads, outside the Compose test clock, so this is a
        // wall-clock poll: 20 ms sleeps up to a 10 s deadline. On timeout, check throws with the
        // current ui value in the message.
        val end = System.currentTimeMillis() + 10_000
        while (GroupState.ui.value.status != ConnStatus.CONNECTED) {
            check(System.currentTimeMillis() < end) { "timed out; ui = ${GroupState.ui.value}" }
            Thread.sleep(20)
        }
        assertEquals("000000", GroupState.ui.value.room)
    }
}
