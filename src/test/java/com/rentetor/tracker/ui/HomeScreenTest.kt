/*
 * Tests HomeScreen inside a small NavHost whose other routes only show plain text, so every
 * navigation can be detected by finding that text. Each test gets its own local test server, and
 * ResortFocus.center is reset to null before each test because one test sets it and another
 * asserts on it. Tests seed ride days, users or groups through runBlocking before composing. They
 * then wait up to 15 s for server or database data to appear and assert on the route reached, a
 * callback's indices, or shared state in ResortFocus and GroupState.
 */
package com.rentetor.tracker.ui

import android.Manifest
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isRoot
import androidx.core.view.allViews
import com.rentetor.tracker.globe.GlobeView
import androidx.compose.ui.test.printToString
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollToNode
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
    /**
     * Assigned only inside the composition that home() builds, so it is usable only after home()
     * has been called.
     */
    private lateinit var nav: NavHostController
    @Before fun clear() { ResortFocus.center.value = null }
    @After fun stop() = server.stop()

    /**
     * Matches by substring. When the 15 s wait fails, it prints the whole semantics tree before
     * rethrowing, so the log shows what was on screen instead.
     */
    private fun waitText(t: String) = try {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e }

    /** The sheet's list composes only what is on screen: scroll whichever list holds [t] to it. */
    private fun scrollTo(t: String) {
        // Several scrollable nodes can exist at once, and not every one holds the text. Each
        // scroll runs inside runCatching, because a list without a matching item throws, and the
        // loop moves on to the next list.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) runCatching { lists[i].performScrollToNode(hasText(t)) }
    }

    private fun home() = compose.show {
        nav = rememberNavController()
        NavHost(nav, "home") {
            composable("home") { HomeScreen(nav) }
            composable("resorts") { Text("resort page") }
            composable("room") { Text("room page") }
            // The placeholder echoes the route argument, so a test can tell which day was opened:
            // epochDay 19000 shows "day 19000".
            composable("day/{epochDay}") { Text("day " + it.arguments?.getString("epochDay")) }
        }
    }

    @Test
    fun coverStripOpensTheResort() {
        home()
        val open = L("打开雪场", "Open resort")
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(open).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(open).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitText("resort page")
        // clear() set this to null before the test, so a non-null value shows that opening the
        // card stored a resort.
        assertNotNull(ResortFocus.center.value)
    }

    @Test
    fun tappingAGlobeDotFocusesItsResort() {
        runBlocking { seedDay("Testberg") }
        home()
        // GlobeView is an Android View hosted inside Compose, so it is found by walking the
        // window's view tree. The lookup is a lambda so that each call searches again until the
        // view exists.
        val globe = { compose.activity.window.decorView.allViews.filterIsInstance<GlobeView>().firstOrNull() }
        compose.waitUntil(15_000) { globe()?.state?.dots.orEmpty().any { it.id.startsWith("resort:") } }
        val v = globe()!!
        // Calls the tap callback with the first resort dot's id instead of touching pixels, so the
        // test does not depend on where the globe draws the dot.
        compose.runOnUiThread { v.onDotTap!!(v.state.dots.first { it.id.startsWith("resort:") }.id) }
        assertEquals("Testberg", ResortFocus.center.value?.name)
    }

    @Test
    fun coverStripReportsASwipeBackToTheFirstCard() {
        val cards = (0..2).map { CoverCard("c$it", "Card $it", "Place", null, 40.0 + it, 115.0, null, null, null, null) }
        val picked = mutableListOf<Int>()
        // current is held in composition state and updated from the callback, so the strip moves
        // the way it would in the app; picked records every index the strip reports.
        compose.show {
            var current by remember { mutableIntStateOf(0) }
            CoverStrip(cards, current, { picked += it; current = it }, {})
        }
        // A swipe over half the width, from right of centre to left of it, should move to card 1.
        // The swipe right that follows should report 0, giving [1, 0].
        compose.onRoot().performTouchInput { swipeLeft(centerX + width / 4f, centerX - width / 4f) }
        compose.waitForIdle()
        compose.onRoot().performTouchInput { swipeRight(centerX - width / 4f, centerX + width / 4f) }
        compose.waitForIdle()
        assertEquals(listOf(1, 0), picked)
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
        // Seeded three days back; the day route echoes its epoch day, and that is what the final
        // wait checks.
        val day = LocalDate.now().minusDays(3)
        runBlocking { seedDay("Testberg", day) }
        home()
        // Each poll scrolls first, since the list composes only visible rows. The hasClickAction
        // filter makes the click hit the log row, not some other label with the same text.
        compose.waitUntil(15_000) { runCatching { scrollTo("Testberg") }; compose.onAllNodes(hasText("Testberg") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Testberg") and hasClickAction()).performClick()
        waitText("day ${day.toEpochDay()}")
    }

    @Test
    fun joinsAFriendsLiveGroup() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val users = TwoUsers().apply { befriend() }
        val g = runBlocking { Api.createGroup("Ridge crew").also { Api.addToGroup(it.id, users.bobId) } }
        // Bob is online in the group's channel.
        val bob = Api.http.newWebSocket(Request.Builder().url(Api.baseUrl().replace("http", "ws") + "/ws?room=${g.code}&token=${users.bobToken}&id=b").build(), object : WebSocketListener() {})
        try {
            // Polls the badge refresh until the server lists a live group, and only then composes
            // home.
            compose.waitUntil(10_000) { runBlocking { Api.refreshBadges() }; Api.badges.value.live.isNotEmpty() }
            home()
            waitText("Ridge crew")
            compose.onNodeWithText("Ridge crew").performClick()
            waitText("room page")
            assertEquals(g.code, GroupState.ui.value.room)
        } finally { bob.cancel(); GroupService.leave(compose.activity) }
    }
}
