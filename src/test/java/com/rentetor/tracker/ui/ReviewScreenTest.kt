/*
 * Tests the review screen and the review prompt against a test server that stop() ends after each
 * test. The screen test replaces MainActivity's content with ReviewScreen. It moves from a refused
 * short text to one listed review, then to a refused second rating. The prompt tests call
 * ReviewPrompt.shouldAsk with a run count after registering, recording prompts or turning prompts
 * off.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ReviewScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server.
     */
    private val server = startTestServer()

    @After fun stop() = server.stop()

    @Test
    fun shortTextIsRefusedReviewIsSentOnceAndListed() {
        runBlocking { Api.register("rita", "secret12", "Rita") }
        compose.show { ReviewScreen(rememberNavController(), 4) }
        // With three letters, Submit 4★ stays disabled; the longer text below enables it.
        compose.onNode(hasSetTextAction()).performTextReplacement("meh")
        compose.onNodeWithText("Submit 4★").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Great for ski days")
        compose.onNodeWithText("Submit 4★").performClick()
        // First the submission is confirmed, then it is listed with four stars as still in review.
        compose.waitForText("Submitted, shows after review")
        compose.waitForText("★★★★  In review")
        // Picking 5★ and sending new text is refused, because this account has already rated.
        compose.onNodeWithContentDescription("5★").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Once more, please")
        compose.onNodeWithText("Submit 5★").performClick()
        compose.waitForText("You already rated. Switch device to rate again.")
    }

    @Test
    fun promptWantsASignedInDayOfThreeRunsAndComesAtMostTwice() {
        val ctx = compose.activity
        // Three runs are not enough while signed out, and two runs are not enough once signed in.
        assertFalse(ReviewPrompt.shouldAsk(ctx, 3))
        runBlocking { Api.register("rita", "secret12", "Rita") }
        assertFalse(ReviewPrompt.shouldAsk(ctx, 2))
        // Each asked() counts one prompt. After one prompt, three runs ask again; after a second,
        // the prompt stays off.
        ReviewPrompt.asked(ctx)
        assertTrue(ReviewPrompt.shouldAsk(ctx, 3))
        ReviewPrompt.asked(ctx)
        assertFalse(ReviewPrompt.shouldAsk(ctx, 3))
    }

    @Test
    fun dontAskAgainEndsThePrompt() {
        runBlocking { Api.register("rita", "secret12", "Rita") }
        // After never(), there is no prompt even for five runs on a signed-in day.
        ReviewPrompt.never(compose.activity)
        assertFalse(ReviewPrompt.shouldAsk(compose.activity, 5))
    }
}
