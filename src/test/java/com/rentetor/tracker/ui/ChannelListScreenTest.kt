package com.rentetor.tracker.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelListScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val screen = ScreenRule()
    private val server = startTestServer()

    @After fun stop() = server.stop()

    private fun signIn(name: String) = runBlocking { Api.logout(); Api.login(name, "secret12") }
    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun createsAGroupShowsItsCodeAndAnotherAccountJoinsByCode() {
        runBlocking { Api.register("bob", "secret12", "Bob"); Api.logout(); Api.register("anna", "secret12", "Anna") }
        screen.show { ChannelListScreen(it) }
        compose.onNodeWithText("New group").performClick()
        compose.onNodeWithText("Group name").performTextInput("Powder")
        compose.onNodeWithText("Create").performClick()
        compose.waitForText("Group code ", substring = true)
        val code = runBlocking { Api.groups().single().code }
        compose.onNodeWithText("Group code $code").assertExists()

        signIn("bob")
        waitGone("Powder")
        compose.onNodeWithText("Group code").performTextInput(code)
        compose.onNodeWithText("Join").performClick()
        compose.waitForText("Powder")
        assertEquals(listOf("Anna", "Bob"), runBlocking { Api.groups().single().members.map { it.nickname } })
    }

    @Test
    fun ownerMutesAndRenamesMemberLeavesOwnerDeletes() {
        runBlocking {
            Api.register("anna", "secret12", "Anna"); val g = Api.createGroup("Powder")
            Api.logout(); Api.register("bob", "secret12", "Bob"); Api.joinGroup(g.code)
        }
        signIn("anna")
        screen.show { ChannelListScreen(it) }
        compose.waitForText("Manage")
        compose.onNodeWithText("Manage").performClick()
        compose.onNodeWithText("Mute").performClick()
        compose.waitForText("Unmute")
        compose.onNode(hasSetTextAction() and hasText("Powder")).performTextReplacement("Corduroy")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("Renamed")
        runBlocking { Api.groups().single() }.let { assertEquals("Corduroy", it.name); assertEquals(1, it.muted.size) }
        compose.onNodeWithText("Close").performClick()

        signIn("bob")
        compose.waitForText("Members")
        compose.onNodeWithText("Members").performClick()
        compose.onNodeWithText("Leave").performScrollTo().performClick()
        compose.onAllNodesWithText("Leave").onLast().performClick()
        waitGone("Corduroy")
        assertTrue(runBlocking { Api.groups() }.isEmpty())

        signIn("anna")
        compose.waitForText("Manage")
        compose.onNodeWithText("Manage").performClick()
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        waitGone("Corduroy")
        assertTrue(runBlocking { Api.groups() }.isEmpty())
    }

    @Test
    fun ownerInvitesAFriend() {
        TwoUsers().befriend()
        runBlocking { Api.createGroup("Powder") }
        screen.show { ChannelListScreen(it) }
        compose.waitForText("Manage")
        compose.onNodeWithText("Manage").performClick()
        compose.waitForText("+")
        compose.onNodeWithText("+").performScrollTo().performClick()
        compose.waitForText("Bob added to the group")
        assertEquals(listOf("Anna", "Bob"), runBlocking { Api.groups().single().members.map { it.nickname } })
    }
}
