package com.rentetor.tracker.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.startTestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WeatherTransportTest {
    @get:Rule val compose = createComposeRule()
    private val server = startTestServer()
    @After fun stop() = server.stop()

    // The stub's transport region "wanlong" sits at these coordinates.
    private fun wanlong() = runBlocking { SkiApp.db.resorts().insert(Resort(name = "Wanlong", countryCode = "CN", lat = 40.96245, lon = 115.38998)) }

    private fun waitText(t: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun weatherForAWeekendRange() {
        val id = wanlong()
        compose.setContent { WeatherScreen(rememberNavController(), id) }
        waitText("7 days")
        compose.onNodeWithText("Weekend").performClick()
        val sun = LocalDate.now().with(java.time.temporal.TemporalAdjusters.nextOrSame(java.time.DayOfWeek.SATURDAY)).plusDays(1)
        waitText("2 天")
        compose.onNodeWithText("${sun.format(MD)} ${weekday(sun)}", substring = true, useUnmergedTree = true)
    }

    @Test
    fun transportForTheResort() {
        val id = wanlong()
        compose.setContent { TransportScreen(rememberNavController(), id) }
        waitText("(1)")
        compose.onAllNodesWithText("从 ", substring = true).fetchSemanticsNodes().isNotEmpty()
    }
}
