/*
 * Shows the weather and transport screens for a resort inserted into the app's database at fixed
 * coordinates, with a test server started for each test. The tests wait for the texts that prove
 * each screen loaded and used the server's data.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rentetor.tracker.MainActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WeatherTransportTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = startTestServer()
    @After fun stop() = server.stop()

    // The stub's transport region "wanlong" sits at these coordinates.
    private fun wanlong() = runBlocking { SkiApp.db.resorts().insert(Resort(name = "Wanlong", countryCode = "CN", lat = 40.96245, lon = 115.38998)) }

    /**
     * Polls up to 10 s for any node whose text contains t.
     */
    private fun waitText(t: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun weatherForAWeekendRange() {
        // The insert's result is used as the resort id that the screen loads.
        val id = wanlong()
        compose.show { WeatherScreen(rememberNavController(), id) }
        waitText("7 days")
        compose.onNodeWithText("Weekend").performClick()
        // nextOrSame gives today when today is Saturday, otherwise the coming Saturday, and the
        // Sunday is the day after. On a Wednesday that is four days ahead; on a Sunday it is the
        // following Sunday, seven days ahead.
        val sun = LocalDate.now().with(java.time.temporal.TemporalAdjusters.nextOrSame(java.time.DayOfWeek.SATURDAY)).plusDays(1)
        // The awaited label has the Sunday as the last day of the Weekend range, in the MD format
        // followed by weekday(sun).
        waitText("${sun.format(MD)} ${weekday(sun)}")
    }

    @Test
    fun transportForTheResort() {
        val id = wanlong()
        compose.show { TransportScreen(rememberNavController(), id) }
        // Each section is expected to hold exactly one entry for this resort.
        waitText(L("到达雪场", "Arrive") + " (1)")
        waitText(L("场内接驳", "In-resort") + " (1)")
    }
}
