/*
 * UI tests of the group list under Robolectric against a stub server. The first test drives the
 * whole MainActivity: it creates a group, views its QR code, fails and then succeeds in joining by
 * code, enters the room by starting GroupService by hand, talks and leaves. The second test
 * switches users on a single shown screen so that the owner mutes and renames, a member leaves,
 * and the owner deletes, with each step checked against the server through Api.groups. The third
 * test has the owner add a friend to the group. Every account uses the password secret12, which
 * signIn relies on.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.startTestServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChannelListScreenTest {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)   // AppNav polls every 15 s while signed in
    @get:Rule val screen = ScreenRule()
    private val server = startTestServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = server.stop()

    /**
     * Logging out first makes sure only the named user's session is active.
     */
    private fun signIn(name: String) = runBlocking { Api.logout(); Api.login(name, "secret12") }
    /**
     * Waits up to 10 s until no node shows the text.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun createsAGroupShowsItsQrJoinsAnotherByCodeEntersTheRoomAndLeaves() {
        // Bob creates Corduroy and the block returns its code; Anna registers last, so she is the
        // one signed in when the activity starts.
        val code = runBlocking {
            Api.register("bob", "secret12", "Bob"); val c = Api.createGroup("Corduroy").code
            Api.logout(); Api.register("anna", "secret12", "Anna"); c
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Friends")
            compose.onNodeWithText("Friends").performClick()
            compose.waitForText("组队")
            compose.onNodeWithText("组队").performClick()
            compose.waitForText("New group")
            compose.onNodeWithText("New group").performClick()
            compose.onNodeWithText("Group name").performTextInput("Powder")
            compose.onNodeWithText("Create").performClick()
            // substring is used because the code number follows the label.
            compose.waitForText("Group code ", substring = true)
            compose.onNodeWithContentDescription("Group QR").performClick()
            compose.waitForText("Invite code")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Manage")
            // Scrolling to the member summary proves Anna is the only member and the owner;
            // scrolling back to index 0 brings the code field into reach again.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("1 members · owner Anna"))
            compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)

            // 999999 matches no group, so the error text must appear before the real code is
            // tried.
            compose.onNode(hasSetTextAction() and hasText("Group code")).performTextInput("999999")
            compose.onNodeWithText("Join").performClick()
            compose.waitForText("No group with this code")
            compose.onNode(hasSetTextAction() and hasText("Group code")).performTextReplacement(code)
            compose.onNodeWithText("Join").performClick()
            compose.waitForText("Corduroy")   // the card shows the first group by name
            compose.onNodeWithText("Enter").performClick()
            // Started services are taken off the queue until GroupService's intent is found.
            // Others may be queued before it, and first() fails if the queue runs out.
            val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == GroupService::class.java.name }
            Robolectric.buildService(GroupService::class.java, intent).create().startCommand(0, 1)
            compose.waitForText("1 ppl · 1 on")   // the room's members, me online
            // Only down is sent, so the button stays held until the matching up.
            compose.onNodeWithText("Hold to talk").performTouchInput { down(center) }
            compose.waitForText("Talking…")
            compose.onNodeWithText("Talking…").performTouchInput { up() }
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Leave")
            compose.onNodeWithText("Leave").performClick()
            compose.waitForText("Create group")
        }
    }

    @Test
    fun ownerMutesAndRenamesMemberLeavesOwnerDeletes() {
        runBlocking {
            // Bob is the one left signed in after joining, so the test signs Anna in before
            // showing the screen.
            Api.register("anna", "secret12", "Anna"); val g = Api.createGroup("Powder")
            Api.logout(); Api.register("bob", "secret12", "Bob"); Api.joinGroup(g.code)
        }
        signIn("anna")
        screen.show { ChannelListScreen(it) }
        compose.waitForText("Manage")
        compose.onNodeWithText("Manage").performClick()
        // Bob is the only other member, so the single Mute applies to him; Unmute then replaces
        // it.
        compose.onNodeWithText("Mute").performClick()
        compose.waitForText("Unmute")
        compose.onNode(hasSetTextAction() and hasText("Powder")).performTextReplacement("Corduroy")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("Renamed")
        // The server must have the new name and exactly one muted member.
        runBlocking { Api.groups().single() }.let { assertEquals("Corduroy", it.name); assertEquals(1, it.muted.size) }
        compose.onNodeWithText("Close").performClick()

        signIn("bob")
        compose.waitForText("Members")
        compose.onNodeWithText("Members").performClick()
        // The first Leave opens a confirmation; the last node with that text confirms it.
        compose.onNodeWithText("Leave").performScrollTo().performClick()
        compose.onAllNodesWithText("Leave").onLast().performClick()
        waitGone("Corduroy")
        // After leaving, Bob has no groups left on the server.
        assertTrue(runBlocking { Api.groups() }.isEmpty())

        signIn("anna")
        compose.waitForText("Manage")
        compose.onNodeWithText("Manage").performClick()
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        // The same confirm pattern applies to Delete; afterwards the group is gone for the owner
        // as well.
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
        // Bob is the only other user, so the one "+" adds him.
        compose.onNodeWithText("+").performScrollTo().performClick()
        compose.waitForText("Bob added to the group")
        // The owner stays first and Bob is added after.
        assertEquals(listOf("Anna", "Bob"), runBlocking { Api.groups().single().members.map { it.nickname } })
    }
}
