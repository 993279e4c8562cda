/*
 * Tests the group room with a second member connected as a raw WebSocket client to the stub
 * server. Anna enters from the list screen, and GroupService is started by hand from the queued
 * intent. Bob's socket then joins the room with his own token. Holding the talk button must send
 * Bob a "floor" message naming Anna, and pressing back while the button is held must end the talk.
 * stop leaves the group, closes Bob's socket with code 1000 (normal closure) and stops the server,
 * in that order.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.Lang
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelRoomScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val screen = ScreenRule()
    private val server = startTestServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Kept in a field so that stop can close the socket even when the test fails.
     */
    private var bob: WebSocket? = null

    @After fun stop() {
        GroupService.leave(app)
        bob?.close(1000, null)
        server.stop()
    }

    @Test
    fun entersTheGroupRoomSeesAMemberAndTalks() {
        Lang.set(app, Lang.EN)
        // Bob registers first and Anna creates the group. Bob then signs in to join, his token is
        // kept, and Anna signs in again for the screen.
        val (code, bobToken) = runBlocking {
            Api.register("bob", "secret12", "Bob"); Api.logout()
            Api.register("anna", "secret12", "Anna"); val code = Api.createGroup("Powder").code
            Api.logout(); Api.login("bob", "secret12"); Api.joinGroup(code)
            (code to Api.token()!!).also { Api.login("anna", "secret12") }   // no logout: Bob's token stays valid
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val scenario = screen.show { nav ->
            NavHost(nav, "group") { composable("group") { ChannelListScreen(nav) }; composable("room") { ChannelRoomScreen(nav) } }
        }
        compose.waitForText("Enter")
        compose.onNodeWithText("Enter").performClick()
        // The service the join starts runs here.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == GroupService::class.java.name }
        Robolectric.buildService(GroupService::class.java, intent).create().startCommand(0, 1)
        compose.waitForText("Powder")

        val heard = LinkedBlockingQueue<String>()
        // The room code, Bob's token and his name travel as query parameters; every text frame Bob
        // receives is queued.
        bob = Api.http.newWebSocket(Request.Builder().url("ws://127.0.0.1:${server.port}/ws?room=$code&token=$bobToken&name=Bob").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { heard.add(text) } })
        // Bob shows in Anna's member list once his socket has joined the room.
        compose.waitForText("Bob")
        compose.onNodeWithText("Hold to talk").performTouchInput { down(center) }
        compose.waitForText("Talking…")
        var m: JSONObject   // Bob hears that Anna holds the floor
        // Each poll waits up to 10 s, and frames of other types are skipped; checkNotNull fails
        // the test on a timeout.
        do { m = JSONObject(checkNotNull(heard.poll(10, TimeUnit.SECONDS))) } while (m.getString("type") != "floor")
        assertEquals(Api.me.value!!.id, m.optString("talker"))
        compose.onNodeWithText("Talking…").performTouchInput { up() }
        compose.waitForText("Hold to talk")
        // Leaving the room while the button is held ends the talk.
        compose.onNodeWithText("Hold to talk").performTouchInput { down(center) }
        compose.waitForText("Talking…")
        // The back press comes while the button is still held down, with no up sent.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // meTalking must turn false within 20 s once the room is left.
        compose.waitUntil(20_000) { !GroupState.ui.value.meTalking }
    }
}
