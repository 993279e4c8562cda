/*
 * Drives SettingsScreen inside a small navigation graph. It checks that each control writes its
 * preference, that rows open their routes, and that the voice preview speaks. showSettings
 * composes the graph and assigns nav, so it must run before any tap or any read of nav. tap
 * scrolls the list to a label, clicks it and waits for idle. The speech test resets
 * RideAnnouncer's static engine by reflection and answers the engine's init callback by hand.
 */
package com.rentetor.tracker.ui

import android.os.Looper
import android.speech.tts.TextToSpeech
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
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.Loud
import com.rentetor.tracker.tracking.RideAnnouncer
import com.rentetor.tracker.util.Lang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so each read returns the current activity; the language check depends on
     * this to see the recreated one.
     */
    private val ctx get() = compose.activity
    /**
     * It is assigned inside the composition, so it can be read only after showSettings has
     * composed.
     */
    private lateinit var nav: NavHostController

    /** Settings in a graph with the routes its rows open. */
    private fun showSettings() = compose.runOnUiThread {
        ctx.setContent {
            nav = rememberNavController()
            NavHost(nav, "settings") {
                composable("settings") { SettingsScreen(nav) }
                // Each route a row opens shows only its own name, so navigation can be checked
                // without building those screens.
                for (r in listOf("offline_packs", "poi_mark", "record_diag")) composable(r) { Text(r) }
            }
        }
    }

    private fun tap(label: String) {
        // Rows may lie outside the visible area, so the list is scrolled to the label before the
        // click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    @Test
    fun eachSettingIsKeptInItsPrefs() {
        showSettings()
        // Each row is tapped once. Nine switches end off and Brief mode ends on, so those nine
        // start on and Brief starts off. Brief mode is tapped while Auto announce is still on.
        for (l in listOf("Share location in channel", "Keep sharing in background", "Auto-join channel talk",
            "Talk with volume key", "Talk with earphone button", "Right-handed", "Piste names", "Lift icons",
            "Brief mode", "Auto announce")) tap(l)
        assertFalse(GroupPrefs.shareLocation(ctx))
        assertFalse(GroupPrefs.shareInBackground(ctx))
        assertFalse(AutoJoin.enabled(ctx))
        assertFalse(GroupPrefs.volumeKeyPtt(ctx))
        assertFalse(GroupPrefs.headsetPtt(ctx))
        assertFalse(ctx.getSharedPreferences("ui", 0).getBoolean("rightHand", true))
        assertFalse(MapPrefs.labels(ctx))
        assertFalse(MapPrefs.lifts(ctx))
        assertTrue(RideAnnouncer.brief(ctx))
        assertFalse(RideAnnouncer.enabled(ctx))
        tap("Brief mode") // greyed out while auto announce is off
        // It stays true, so the disabled row ignored the tap.
        assertTrue(RideAnnouncer.brief(ctx))
        // The slider is matched by its SetProgress action; the value set, 3, must be read back
        // from Loud.boost.
        val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(slider)
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        assertEquals(3f, Loud.boost(ctx), 0.01f)

        for (r in listOf("Manage downloaded maps", "Mark facilities", "Recording diagnostics")) {
            tap(r)
            // Any of the three routes is accepted; popping back returns to settings for the next
            // row.
            assertTrue(r, nav.currentDestination?.route in listOf("offline_packs", "poi_mark", "record_diag"))
            compose.runOnUiThread { nav.popBackStack() }
            compose.waitForIdle()
        }
        tap("Map credits")
        compose.onNodeWithText("Luk").performClick()
        val before = ctx
        tap("中文")
        // Choosing 中文 stores Lang.ZH and clears Lang.en.
        assertEquals(Lang.ZH, Lang.mode(ctx))
        assertFalse(Lang.en)
        compose.waitUntil(5_000) { ctx !== before } // recreated, so every screen redraws in Chinese
    }

    @Test
    fun previewSpeaksTheAnnouncement() {
        // RideAnnouncer keeps its speech engine across the tests of this JVM: start without one.
        for ((f, v) in listOf("tts" to null, "ready" to false))
            // Clearing the static tts and ready fields forces the preview to create and initialise
            // a new engine.
            RideAnnouncer::class.java.getDeclaredField(f).run { isAccessible = true; set(null, v) }
        showSettings()
        tap("Preview the voice")
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, idling the main looper between checks, until the preview has
        // created a TextToSpeech.
        while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reporting success by hand lets the announcer speak, and the spoken text must start with
        // Snowprint update.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("Snowprint update."))
        tts.onInitListener.onInit(TextToSpeech.ERROR) // drops RideAnnouncer's engine, so later tests build their own
    }
}
