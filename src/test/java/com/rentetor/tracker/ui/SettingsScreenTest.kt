package com.rentetor.tracker.ui

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.group.AutoJoin
import com.rentetor.tracker.group.ConnStatus
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.group.Loud
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.tracking.RideAnnouncer
import com.rentetor.tracker.util.Lang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val ctx get() = compose.activity
    private lateinit var nav: NavHostController

    /** Settings in a graph with the routes its rows open. */
    private fun showSettings() = compose.runOnUiThread {
        ctx.setContent {
            nav = rememberNavController()
            NavHost(nav, "settings") {
                composable("settings") { SettingsScreen(nav) }
                for (r in listOf("offline_packs", "poi_mark", "record_diag")) composable(r) { Text(r) }
            }
        }
    }

    private fun tap(label: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    @Test
    fun eachSettingIsKeptInItsPrefs() {
        showSettings()
        for (l in listOf("Share location in channel", "Keep sharing in background", "Auto-join channel talk",
            "Talk with volume key", "Talk with earphone button", "Right-handed", "Piste names", "Lift icons",
            "Auto announce")) tap(l)
        assertFalse(GroupPrefs.shareLocation(ctx))
        assertFalse(GroupPrefs.shareInBackground(ctx))
        assertFalse(AutoJoin.enabled(ctx))
        assertFalse(GroupPrefs.volumeKeyPtt(ctx))
        assertFalse(GroupPrefs.headsetPtt(ctx))
        assertFalse(ctx.getSharedPreferences("ui", 0).getBoolean("rightHand", true))
        assertFalse(MapPrefs.labels(ctx))
        assertFalse(MapPrefs.lifts(ctx))
        assertFalse(RideAnnouncer.enabled(ctx))
        val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(slider)
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        assertEquals(3f, Loud.boost(ctx), 0.01f)

        for (r in listOf("Manage downloaded maps", "Mark facilities", "Recording diagnostics")) {
            tap(r)
            assertTrue(r, nav.currentDestination?.route in listOf("offline_packs", "poi_mark", "record_diag"))
            compose.runOnUiThread { nav.popBackStack() }
            compose.waitForIdle()
        }
        tap("Map credits")
        compose.onNodeWithText("Luk").performClick()
        tap("中文")
        assertEquals(Lang.ZH, Lang.mode(ctx))
        assertFalse(Lang.en)
    }

    @Test
    fun previewPlaysTheAnnouncement() {
        showSettings()
        tap("Brief mode")
        assertTrue(RideAnnouncer.brief(ctx))
        tap("Preview the voice")
        // TODO assert playback
    }

    @Test
    fun helpJoinsTheTestRoom() {
        val server = startTestServer()
        try {
            shadowOf(ctx.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO)
            compose.runOnUiThread { ctx.setContent { HelpScreen(rememberNavController()) } }
            tap("Start: join the test room")
            compose.onNodeWithText("Joined the test room").assertExists()
            val intent = shadowOf(ctx.application).nextStartedService
            Robolectric.buildService(GroupService::class.java, intent).create().startCommand(0, 1)
            val end = System.currentTimeMillis() + 10_000
            while (GroupState.ui.value.status != ConnStatus.CONNECTED) {
                check(System.currentTimeMillis() < end) { "timed out; ui = ${GroupState.ui.value}" }
                Thread.sleep(20)
            }
            assertEquals("000000", GroupState.ui.value.room)
            GroupService.leave(ctx)
        } finally { server.stop() }
    }
}
