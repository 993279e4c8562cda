/*
 * Robolectric UI tests for the resort detail flow, run against the in-process stub server that
 * each test instance starts and each test stops. One test downloads the offline pack from the
 * detail screen, and one checks that a truncated lines file yields null lines. The last walks from
 * the start screen through adding, searching, editing, photo import, three-point georeferencing,
 * demo day, trail drawing, OSM update and planning. Small helpers wait for text, scroll lazy lists
 * to a node and tap clickable, non-editable nodes, because the screens load asynchronously and
 * compose lazily.
 */
package com.rentetor.tracker.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.SkiApp
import androidx.compose.runtime.mutableStateOf
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackOverlay
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.ControlPointsJson
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ResortDetailTest {
    // Effects on the main dispatcher, as in the app: navigation after a save checks the thread.
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Runs while the test instance is built, before the rule launches the activity, so the app
     * already points at the stub when it starts.
     */
    private val server = startTestServer()
    @After fun stop() = server.stop()

    /**
     * Matches on a substring, so a label followed by extra text still counts; times out after 20
     * s.
     */
    private fun waitText(t: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun resortDetailDownloadsItsOfflinePack() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The demo seeder copies the bundled wanlong pack at start: let it finish, then clear it.
        compose.waitUntil(20_000) { ctx.getSharedPreferences("demo", Context.MODE_PRIVATE).getBoolean("demo_track_v1", false) }
        PackStore.clear(ctx, "wanlong")
        // Set before show, so the screen composes with this card already focused.
        ResortFocus.center.value = CoverCard("cover:wanlong", "Wanlong", "China", null, 40.96245, 115.38998,
            null, null, null, null, countryCode = "CN")
        compose.show { ResortDetailScreen(rememberNavController()) }
        val label = L("下载离线雪道图", "Download offline map")
        waitText(label)
        // The button may lie below the fold of the scrollable list, so it is scrolled into view
        // before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label, substring = true))
        compose.onNodeWithText(label, substring = true).performClick()
        waitText(L("已下载离线雪道图", "Offline map downloaded"))
        // The done label alone is not enough; the pack must also exist in the store.
        assertTrue(PackStore.has(ctx, "wanlong"))
    }

    @Test
    fun aTruncatedLinesFileGivesNoLines() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Writes an unterminated JSON array where PackStore keeps the lines for slug broken.
        PackStore.linesFile(ctx, "broken").apply { parentFile!!.mkdirs(); writeText("{\"pistes\": [") }
        // Starts non-null, so the assertion shows the job wrote null rather than leaving the state
        // untouched.
        val lines = mutableStateOf<PackLines?>(PackLines(doubleArrayOf(), emptyList()))
        // Called directly and awaited with runBlocking, with no UI involved.
        runBlocking { resortDetailLinesJob(PackOverlay(null, null, "broken"), ctx, lines) }
        assertNull(lines.value)
    }

    private fun tap(t: String) {
        compose.waitForText(t, true)
        // Excludes text fields, whose label or content can match the same text, and takes the
        // first clickable match.
        val n = compose.onAllNodes(hasText(t) and hasClickAction() and !hasSetTextAction()).onFirst()
        // Ignored when the node has no scrollable ancestor, where performScrollTo fails.
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    /** Scrolls the page's list to [t] once the page has come (the list composes only what is on screen). */
    private fun scrollTo(t: String) = runCatching { compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(t)) }.isSuccess } }
    private fun scrollTap(t: String) { scrollTo(t); tap(t) }
    /**
     * Root coordinates, used to aim touches between two texts.
     */
    private fun bounds(t: String) = compose.onNodeWithText(t, substring = true).fetchSemanticsNode().boundsInRoot
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun fromTheStartAResortIsAddedMappedGeoreferencedAndPlanned() {
        val ctx = compose.activity
        compose.waitUntil(20_000) { ctx.getSharedPreferences("demo", Context.MODE_PRIVATE).getBoolean("demo_track_v1", false) }
        tap("Look around first")
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Open resort").fetchSemanticsNodes().isNotEmpty() }
        // Sent as a semantics action rather than a touch, so the node need not be visible or
        // unobscured.
        compose.onAllNodesWithContentDescription("Open resort").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        scrollTap("Edit resort")
        tap("Save")
        scrollTap("Add a resort")
        compose.onNodeWithText("Name").performTextReplacement("Test Peak")
        compose.onNodeWithText("Latitude").performTextReplacement("40.96245")
        compose.onNodeWithText("Longitude").performTextReplacement("115.38998")
        tap("Save")
        // The search field sits in the lazy list and may not be composed yet.
        scrollTo("Search resorts")
        compose.onNodeWithText("Search resorts").performTextInput("Test Peak")
        tap("Test Peak")
        scrollTap("Edit resort")
        // The place search (Nominatim) goes as far as its host, unreachable here.
        tap("Search place")
        compose.onNodeWithText("Resort or place name").performTextInput("Wanlong")
        tap("Search")
        // Only the prefix is matched; the message after it depends on the network error.
        waitText("Search failed: ")
        tap("Cancel")
        // A piste-map picture from the gallery, imported and georeferenced with three typed points.
        val photo = File(ctx.cacheDir, "trail.jpg")
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        tap("Pick from gallery")
        val a = shadowOf(ctx)
        // Answers the gallery intent the screen just started with the photo's file URI, as a
        // picker would.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitText("Import a trail map")
        tap("Save")
        tap("Calibrate")
        tap("Close")
        for (i in 0..2) {
            // Between the photo's hint and the method chips below it, three spots apart.
            val y = (bounds("more points needed").bottom + bounds("Auto (by point count)").top) / 2
            compose.onRoot().performTouchInput { click(Offset(centerX + (i - 1) * 40f, y - (i % 2) * 30f)) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))   // the double-tap wait, on the main looper's clock
            tap("Enter coordinates")
            // Gives the points 40.96/115.38, 40.97/115.39 and 40.98/115.38: distinct and not on
            // one line.
            compose.onNodeWithText("Latitude +N", substring = true).performTextInput("${40.96 + i * 0.01}")
            compose.onNodeWithText("Longitude +E", substring = true).performTextInput("${115.38 + (i % 2) * 0.01}")
            tap("OK")
        }
        waitText("Current: ")
        val rid = runBlocking { SkiApp.db.resorts().all().first { it.name == "Test Peak" }.id }
        // Control points are saved in the background, so this waits until the map row holds all
        // three.
        compose.waitUntil(20_000) { runBlocking { SkiApp.db.maps().forResort(rid).any { ControlPointsJson.decode(it.controlPoints).size == 3 } } }
        back()
        tap("Generate a demo day")
        // The demo day is dated yesterday; seeing its formatted date shows it was generated and
        // opened.
        waitText(Fmt.date(LocalDate.now().minusDays(1)))
        back()
        tap("Draw a trail map")
        waitText("Calibrate map")
        back()
        tap("Update OSM data")
        // The OSM host is unreachable here too, so only the failure prefix is checked.
        waitText("Download failed: ")
        back()
        scrollTap("One-day plan")
        waitText("Save card")
    }
}
