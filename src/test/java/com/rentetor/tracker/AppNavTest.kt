package com.rentetor.tracker

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.rentetor.tracker.util.L
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppNav as MainActivity starts it: welcome, the tab bar, and a link handed in through PendingOpen. */
@RunWith(RobolectricTestRunner::class)
class AppNavTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = startTestServer()
    @After fun stop() = server.stop()

    private fun waitText(t: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(t: String) { waitText(t); compose.onAllNodesWithText(t).onFirst().performClick() }

    @Test
    fun welcomeLeadsHomeAndTheTabBarSwitchesTabs() {
        click(L("先逛逛", "Look around first"))
        click(L("雪迹", "Tracks"))
        waitText(L("点亮你走过的地方", "Light up where you've been"))
        click(L("雪场", "Resorts"))
        click(L("雪迹", "Tracks"))
        waitText(L("点亮你走过的地方", "Light up where you've been"))
    }

    @Test
    fun aPendingLinkOpensItsScreen() {
        click(L("先逛逛", "Look around first"))
        compose.runOnIdle { PendingOpen.target.value = "snowprint://honors" }
        waitText(L("荣誉墙", "Honor wall"))
    }
}
