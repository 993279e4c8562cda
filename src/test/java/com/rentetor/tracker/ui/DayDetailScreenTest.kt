/*
 * Opens the day-detail screen for a seeded day at Testberg through the app's real day/{epochDay}
 * route, inside a small NavHost that starts on a plain "start" page. One test checks the run
 * summary. It exports the day to GPX in the cache, compares one stored point against the file,
 * checks the shared MIME type, and follows the diary button to the diary route. The other test
 * deletes the day and checks that the screen returns to start and that the session and its points
 * are gone from the database.
 */
package com.rentetor.tracker.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.DayDetailComposable
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.R
import com.rentetor.tracker.Routes
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DayDetailScreenTest {
    // A standard test dispatcher resumes the screen's coroutines on the test thread after their IO
    // work (the default unconfined one would pop the back stack from an IO thread).
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Yesterday's date drives both the seeded day and the expected export file name.
     */
    private val date = LocalDate.now().minusDays(1)

    /** Seeds a day at Testberg and opens its detail through the `day/{epochDay}` route. */
    private fun openDay(): Long {
        // The second value from seedDay is the session id, which the assertions use to query the
        // database.
        val (_, sid) = runBlocking { seedDay("Testberg", date) }
        compose.show {
            val nav = rememberNavController()
            // The start page stays under the day on the back stack, so seeing "start" again shows
            // that deleting popped back.
            NavHost(nav, "start") {
                composable("start") { Text("start") }
                composable("day/{epochDay}", listOf(navArgument("epochDay") { type = NavType.LongType })) {
                    DayDetailComposable(nav)(this, it)
                }
                composable("diary/{epochDay}") { Text("diary " + it.arguments?.getString("epochDay")) }
            }
            // Navigating from an effect after the first composition puts the day route on top of
            // start, and Routes.day must produce the pattern registered above.
            LaunchedEffect(Unit) { nav.navigate(Routes.day(date.toEpochDay())) }
        }
        compose.waitForText("Testberg")
        return sid
    }

    @Test
    fun showsSummaryExportsGpxAndOpensDiary() {
        val sid = openDay()
        // A substring match is used because the run count shares its text node with other figures.
        compose.onNodeWithText(L("1 趟滑行", "1 runs"), substring = true).assertExists()
        compose.onNodeWithContentDescription(ctx.getString(R.string.day_export)).performClick()
        val file = File(ctx.cacheDir, "export/ski_$date.gpx")
        // The file can exist before it is complete, so the wait lasts until it ends with the
        // closing tag.
        compose.waitUntil(10_000) { file.exists() && file.readText().endsWith("</gpx>\n") }
        // The 71st stored point must appear with the same coordinates, which shows that track
        // points and not only a header were written.
        val pt = runBlocking { SkiApp.db.points().forSessions(listOf(sid)) }[70]
        assertTrue(file.readText().contains("lat=\"${pt.lat}\" lon=\"${pt.lon}\""))
        compose.waitUntil(10_000) { shadowOf(ctx as Application).peekNextStartedActivity() != null }
        // The share is started wrapped in a chooser, so the send intent is unwrapped from
        // EXTRA_INTENT before its type is checked.
        val send = shadowOf(ctx as Application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/gpx+xml", send.type)
        compose.onNodeWithText(L("生成小红书滑雪日记", "Make a ski diary"), substring = true).performClick()
        compose.waitForText("diary ${date.toEpochDay()}")
    }

    @Test
    fun deletesTheDay() {
        val sid = openDay()
        compose.onNodeWithContentDescription(ctx.getString(R.string.day_delete_tip)).performClick()
        // Matching on hasClickAction picks the confirming button over any non-clickable node with
        // the same text.
        compose.onNode(hasText(L("删除", "Delete")) and hasClickAction()).performClick()
        compose.waitForText("start")
        assertNull(runBlocking { SkiApp.db.sessions().get(sid) })
        // Deleting the day removes its points as well as its session.
        assertTrue(runBlocking { SkiApp.db.points().forSessions(listOf(sid)) }.isEmpty())
    }
}
