/*
 * Drives the social screens of MainActivity under Robolectric against a test server started for
 * each test. TwoUsers supplies two accounts: Bob acts through plain HTTP calls, and Anna,
 * registered last, is the app's own signed-in user. Each test first sets up server state as Bob,
 * then shows one screen, clicks through it and waits for the expected text with waitFor, which
 * polls while advancing the main looper. Some tests then confirm the outcome through Api calls.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rentetor.tracker.MainActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.Lang
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The opt-in covers the createAndroidComposeRule overload that takes an effect context.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SocialScreensTest {
    /**
     * Composition effects run on Dispatchers.Main, the looper that waitTill advances with idleFor,
     * so coroutines launched by the screens make progress while a test waits.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh server, and stop()
     * shuts it down afterwards.
     */
    private val server = startTestServer()
    private lateinit var u: TwoUsers

    @Before fun users() {
        // English is set before the users exist, so the English texts the tests search for are the
        // ones shown.
        Lang.set(androidx.test.core.app.ApplicationProvider.getApplicationContext(), Lang.EN)
        // Bob registers before Anna, so Anna's session is the one the app holds while the screens
        // run.
        u = TwoUsers()
    }
    @After fun stop() = server.stop()


    @Test
    fun findAUserAndAskToBeFriends() {
        compose.show { AddFriendScreen(rememberNavController()) }
        compose.onNode(hasSetTextAction()).performTextInput("Bob")
        compose.onNodeWithText("Search").performClick()
        // waitFor matches by substring, so any search result containing this text ends the wait.
        compose.waitFor("No.")
        compose.onNodeWithText("Add").performClick()
        // The confirmation message and the changed button label are awaited separately, so both
        // must appear.
        compose.waitFor("Friend request sent")
        compose.waitFor("Requested")
    }

    @Test
    fun acceptAFriendRequest() {
        // Bob asks Anna before the screen is shown, so the list opens with exactly one incoming
        // request.
        u.bob("/api/friends/request", JSONObject().put("userId", u.annaId))
        compose.show { FriendsScreen(rememberNavController()) }
        compose.waitFor("Friend requests (1)")
        compose.onNodeWithText("Accept").performClick()
        compose.waitFor("Friends (1)")
        // Api runs as Anna, so this reads Anna's friend list after the accept.
        assertEquals(listOf("Bob"), runBlocking { Api.friends().friends.map { it.nickname } })
    }

    @Test
    fun deleteAThreadThenUndo() {
        // Bob sends a request and Anna accepts it through Api, so the two are friends before the
        // message arrives.
        u.befriend()
        u.bob("/api/messages/send", JSONObject().put("to", u.annaId).put("text", "Ski tomorrow?"))
        compose.show { MessagesScreen(rememberNavController()) }
        compose.waitFor("Ski tomorrow?")
        compose.onNodeWithText("Ski tomorrow?").performSemanticsAction(SemanticsActions.OnLongClick)
        // present = false waits until no node shows the text, meaning the long press hid the
        // thread at once.
        compose.waitFor("Ski tomorrow?", present = false)
        compose.onNodeWithText("Undo").performClick()
        compose.waitFor("Ski tomorrow?")
    }

    @Test
    fun reportAndBlockThenUnblock() {
        // blocks is Compose state, so setting it later swaps the shown screen from the profile to
        // the block list inside the same content.
        var blocks by mutableStateOf(false)
        compose.show { val nav = rememberNavController(); if (blocks) BlockListScreen(nav) else UserProfileScreen(nav, u.bobId) }
        compose.waitFor("Add friend")
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Report").performClick()
        compose.onNodeWithText("Spam or ads").performClick()
        compose.onNodeWithText("Submit").performClick()
        compose.waitFor("Thanks, we will look into it.")
        compose.onNodeWithText("Also block Bob").performClick()
        // Polls the server until the block is stored, so the block list loads with Bob in it.
        compose.waitTill { Api.isBlocked(u.bobId) }
        blocks = true
        compose.waitFor("Bob")
        compose.onNodeWithText("Unblock").performClick()
        compose.waitFor("You haven’t blocked anyone")
        assertTrue(runBlocking { Api.blocks() }.isEmpty())
    }
}
