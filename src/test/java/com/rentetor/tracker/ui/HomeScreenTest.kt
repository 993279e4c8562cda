package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = startTestServer()
    private lateinit var nav: NavHostController
    @Before fun clear() { ResortFocus.center.value = null }
    @After fun stop() = server.stop()

    private fun waitText(t: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun home() = compose.show {
        nav = rememberNavController()
        NavHost(nav, "home") {
            composable("home") { HomeScreen(nav) }
            composable("resorts") { Text("resort page") }
            composable("day/{epochDay}") { Text("day " + it.arguments?.getString("epochDay")) }
        }
    }

    @Test
    fun coverStripOpensTheResort() {
        home()
        waitText(L("万龙度假天堂", "Wanlong"))
        compose.onAllNodesWithContentDescription(L("打开雪场", "Open resort")).onFirst().performClick()
        waitText("resort page")
        assertEquals("万龙度假天堂", ResortFocus.center.value?.name)
    }

    @Test
    fun promoCardShowsAndTaps() {
        home()
        waitText(L("本地测试服务器", "Local test server"))
        compose.onNodeWithText(L("本地测试服务器", "Local test server")).performClick()
        waitText(L("这张卡来自", "This card comes from"))
    }

    @Test
    fun skiLogOpensADay() {
        val day = LocalDate.now().minusDays(3)
        runBlocking { seedDay("Testberg", day) }
        home()
        waitText(L("滑雪记录", "Ski log"))
        waitText("Testberg")
        compose.onNodeWithText("Testberg").performClick()
        waitText("day ${day.toEpochDay()}")
    }
}
