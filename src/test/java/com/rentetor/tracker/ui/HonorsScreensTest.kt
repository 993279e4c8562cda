/*
 * Each test prepares accounts and ride days through runBlocking calls to Api and seedDay before
 * composing a single screen. It then drives the screen by its visible text and waits for results
 * that come back from the local server. The referral test signs out and back in between accounts
 * so it can check both the invitee's screen and the inviter's server records. The w400dp-h1600dp
 * qualifier gives a tall window, so more of each screen is laid out without scrolling.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Beta programme, honour wall and referral screens against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HonorsScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = startTestServer()

    @After fun stop() = server.stop()

    @Test
    fun becomesATesterWithACodeAndUploadsADay() {
        // One seeded day, so activation has exactly one day to upload, which matches "Uploaded 1
        // day(s)".
        runBlocking { Api.register("tess", "secret12", "Tess"); seedDay("Testberg") }
        compose.show { BetaScreen(rememberNavController()) }
        compose.onNodeWithText("Activation code").performTextReplacement("BETA-0002")
        compose.onNodeWithText("Become an Insider").performClick()
        // The tester number shown is the first one handed out by this fresh server.
        compose.waitForText("Insider No.1")
        compose.waitForText("Uploaded 1 day(s)")
        // The upload the activation started disables the button until it ends: a tap before is lost.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Upload now") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Upload now").performClick()
        compose.waitForText("Up to date")
    }

    @Test
    fun medalsComeFromTheRideHistoryAndOpen() {
        // The honour wall builds its medal from this single seeded day, and the detail summarises
        // that one day.
        runBlocking { seedDay("Medalhorn") }
        compose.show { HonorWallScreen(rememberNavController()) }
        compose.waitForText("Medalhorn")
        compose.onNodeWithText("Medalhorn").performClick()
        compose.waitForText("1 day · 300 m vertical", substring = true)
    }

    @Test
    fun claimsAnInvitersCode() {
        // Ivy's code is read while she is signed in, then she signs out so that Jon registers as a
        // separate, signed-in user.
        val code = runBlocking { Api.register("ivy", "secret12", "Ivy"); Api.referralMe().code.also { Api.logout() } }
        runBlocking { Api.register("jon", "secret12", "Jon") }
        compose.show { ReferralScreen(rememberNavController()) }
        compose.waitForText("Invite code", substring = true)
        compose.onNodeWithText("Invite code").performTextReplacement(code)
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("Done: invited by Ivy", substring = true)
        compose.waitForText("Who invited me")
        // Back as Ivy, the server should list Jon both as her invitee and as her friend. Claiming
        // a code therefore also makes the two users friends.
        runBlocking { Api.logout(); Api.login("ivy", "secret12") }
        assertEquals(listOf("Jon"), runBlocking { Api.referralMe() }.invited.map { it.nickname })
        assertEquals(listOf("Jon"), runBlocking { Api.friends() }.friends.map { it.nickname })
    }
}
