/*
 * Tests ChatScreen against a stub server in English. After the two users are befriended, the chat
 * with Bob is opened and a message is typed and sent. It must show exactly once. A reply sent from
 * Bob's side to Anna must then appear on the same screen.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rentetor.tracker.MainActivity
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.Lang
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)
    private val server = startTestServer()

    @After fun stop() = server.stop()

    @Test
    fun sendAMessageAndSeeTheReplyArrive() {
        Lang.set(androidx.test.core.app.ApplicationProvider.getApplicationContext(), Lang.EN)
        val u = TwoUsers().apply { befriend() }
        compose.show { ChatScreen(rememberNavController(), u.bobId) }
        // The placeholder text on the input field marks the screen as ready for typing.
        compose.waitTill { compose.onAllNodes(hasSetTextAction() and hasText("Say something…")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Hi Bob")
        compose.onNodeWithContentDescription("Send").performClick()
        // Requiring exactly one node fails the test if the sent message is shown twice.
        compose.waitTill { compose.onAllNodes(hasText("Hi Bob")).fetchSemanticsNodes().size == 1 }
        // The request goes through the helper's bob call, addressed to Anna, so the reply has to
        // arrive from the server rather than from local input.
        u.bob("/api/messages/send", JSONObject().put("to", u.annaId).put("text", "Hello Anna"))
        compose.waitFor("Hello Anna")
    }
}
