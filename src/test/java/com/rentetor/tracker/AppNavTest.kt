/*
 * Robolectric UI tests that drive MainActivity's navigation against a StubServer that each test
 * instance starts and stops. waitText polls the semantics tree for up to 20 s until some node
 * contains the text. click waits, then clicks the first node whose text matches. The tests cover
 * the welcome screen leading home, switching tabs, a deep link handed in through PendingOpen, the
 * ban notice and the password prompt for a quick account.
 */
package com.rentetor.tracker

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.ui.PwPrompt
import com.rentetor.tracker.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * AppNav as MainActivity starts it: welcome, the tab bar, a link handed in through PendingOpen, and its dialogs.
 * Effects run on the main dispatcher: signed in, AppNav polls every 15 s, which a virtual test clock never leaves.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class AppNavTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and a cleared
     * session.
     */
    private val server = startTestServer()
    @After fun stop() = server.stop()

    /**
     * Substring matching lets a wait succeed on text that sits inside a longer label.
     */
    private fun waitText(t: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The click itself matches the whole text, so the clicked label must be a node's full text.
     */
    private fun click(t: String) { waitText(t); compose.onAllNodesWithText(t).onFirst().performClick() }

    @Test
    fun welcomeLeadsHomeAndTheTabBarSwitchesTabs() {
        // Going through "Look around first" also marks the welcome as seen.
        click(L("先逛逛", "Look around first"))
        click(L("雪迹", "Tracks"))
        waitText(L("点亮你走过的地方", "Light up where you've been"))
        click(L("雪场", "Resorts"))
        // Returning to Tracks after Resorts checks that a tab can be reselected, not only opened
        // once.
        click(L("雪迹", "Tracks"))
        waitText(L("点亮你走过的地方", "Light up where you've been"))
    }

    @Test
    fun aPendingLinkOpensItsScreen() {
        click(L("先逛逛", "Look around first"))
        // runOnIdle makes the write on the UI thread once Compose is idle; AppNav is expected to
        // react by opening the honor wall.
        compose.runOnIdle { PendingOpen.target.value = "snowprint://honors" }
        waitText(L("荣誉墙", "Honor wall"))
    }

    @Test
    fun aBanShowsTheServersNoticeUntilDismissed() {
        // No navigation comes first: the ban notice shows over the welcome screen.
        compose.runOnIdle { Api.bannedMessage.value = "Banned for spam" }
        waitText("Banned for spam")
        click("好的")
        // Waits until no node holds the message, meaning the dialog has closed.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Banned for spam").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aQuickAccountIsAskedForAPasswordAndLedToMe() {
        click(L("先逛逛", "Look around first"))
        // The prompt is armed before the quick account exists, so creating the account is what
        // brings up the password request.
        PwPrompt.trigger(compose.activity)
        runBlocking { Api.quickStart("Anna") }
        waitText(L("为账号设置一个登录密码。", "Set a login password for your account."))
        // The prompt's button leads to the profile screen, which is recognized by its Username
        // label.
        click("在 Profile 设置打开")
        waitText(L("用户名", "Username"))
    }
}
