package com.rentetor.tracker.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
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

@RunWith(RobolectricTestRunner::class)
class SocialScreensTest {
    @get:Rule val compose = createComposeRule()
    private val server = startTestServer()
    private lateinit var u: TwoUsers

    @Before fun users() {
        Lang.set(androidx.test.core.app.ApplicationProvider.getApplicationContext(), Lang.EN)
        u = TwoUsers()
    }
    @After fun stop() = server.stop()

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun findAUserAndAskToBeFriends() {
        compose.setContent { AddFriendScreen(rememberNavController()) }
        compose.onNode(hasSetTextAction()).performTextInput("Bob")
        compose.onNodeWithText("Search").performClick()
        waitFor("Bob")
        compose.onNodeWithText("Add").performClick()
        waitFor("Friend request sent")
        waitFor("Requested")
    }

    @Test
    fun acceptAFriendRequest() {
        u.bob("/api/friends/request", JSONObject().put("userId", u.annaId))
        compose.setContent { FriendsScreen(rememberNavController()) }
        waitFor("Friend requests (1)")
        compose.onNodeWithText("Accept").performClick()
        waitFor("Friends (1)")
        assertEquals(listOf("Bob"), runBlocking { Api.friends().friends.map { it.nickname } })
    }

    @Test
    fun deleteAThreadThenUndo() {
        u.befriend()
        u.bob("/api/messages/send", JSONObject().put("to", u.annaId).put("text", "Ski tomorrow?"))
        compose.setContent { MessagesScreen(rememberNavController()) }
        waitFor("Ski tomorrow?")
        compose.onNodeWithText("Ski tomorrow?").performTouchInput { longClick() }
        waitFor("Ski tomorrow?", present = false)
        compose.onNodeWithText("Undo").performClick()
        waitFor("Ski tomorrow?")
    }

    @Test
    fun reportAndBlockThenUnblock() {
        var blocks by mutableStateOf(false)
        compose.setContent { val nav = rememberNavController(); if (blocks) BlockListScreen(nav) else UserProfileScreen(nav, u.bobId) }
        waitFor("Add friend")
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Report").performClick()
        compose.onNodeWithText("Spam or ads").performClick()
        compose.onNodeWithText("Submit").performClick()
        waitFor("Thanks, we will look into it.")
        compose.onNodeWithText("Also block Bob").performClick()
        compose.waitUntil(10_000) { Api.isBlocked(u.bobId) }
        blocks = true
        waitFor("Bob")
        compose.onNodeWithText("Unblock").performClick()
        waitFor("You haven’t blocked anyone")
        assertTrue(runBlocking { Api.blocks() }.isEmpty())
    }
}
