/*
 * Runs GroupService end to end against a StubServer. join starts the service the way the app does,
 * and a second member, Bob, connects over a raw WebSocket. ShadowAudioRecord feeds the microphone
 * and waitFor polls GroupState.ui for up to 10 s. The tests cover a talk clip and its echo, the
 * floor held by someone else, a microphone that will not initialize and a guest refused from a
 * group room. After each test, the service leaves, Bob's socket closes, the audio source is
 * cleared and the server stops, in that order.
 */
package com.rentetor.tracker.group

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class GroupServiceTest {
    /**
     * Each test gets its own server, and startTestServer clears the session, so the app joins as a
     * guest unless a test signs in.
     */
    private val server = startTestServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * OkHttp delivers Bob's messages on its own thread, so a thread-safe queue hands them to the
     * test thread.
     */
    private val bobGot = LinkedBlockingQueue<JSONObject>()
    private var bob: WebSocket? = null

    @After fun stop() {
        GroupService.leave(app)
        bob?.close(1000, null)
        // The audio source is shared across tests, so it is cleared to keep one test's tone out of
        // the next.
        ShadowAudioRecord.clearSource()
        server.stop()
    }

    /** Joins as the app does and runs the service it starts. */
    private fun join(code: String): GroupService {
        // GroupService.join only records a started service intent under Robolectric. The test
        // takes that intent and builds the service itself, calling onCreate and then
        // onStartCommand with flags 0 and startId 1.
        GroupService.join(app, GroupPrefs.server(app), code)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(GroupService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // On timeout the check fails with the current UI state in its message; otherwise it polls
        // every 20 ms.
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out; ui = ${GroupState.ui.value}" }; Thread.sleep(20) }
    }

    /** A second member of the room on a raw socket. */
    private fun bobJoins(): WebSocket = Api.http.newWebSocket(
        Request.Builder().url("ws://127.0.0.1:${server.port}/ws?room=000000&id=bob&name=Bob").build(),
        object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { bobGot.add(JSONObject(text)) } },
    ).also { bob = it; waitFor { "bob" in GroupState.ui.value.members } }

    @Test
    fun joinTalkAndHearTheEcho() {
        // The permission is granted before joining so that the recorder may start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        join("000000")
        // The echo later comes from g_testbuddy, so the test waits until that member is listed.
        waitFor { GroupState.ui.value.status == ConnStatus.CONNECTED && "g_testbuddy" in GroupState.ui.value.members }
        bobJoins()

        // 8000 samples of a 440 Hz tone at 16 kHz, which is half a second with amplitude 8000.
        val tone = ShortArray(8000) { (sin(it * 2 * PI * 440 / 16000) * 8000).toInt().toShort() }
        val pos = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Copies up to size samples from the current position. Once the tone is used up it
                // sleeps 5 ms and returns 0, so pos equals tone.size exactly when everything has
                // been read.
                val p = pos.get(); val k = min(size, tone.size - p)
                if (k <= 0) { Thread.sleep(5); return 0 }
                tone.copyInto(a, off, p, p + k); pos.addAndGet(k); return k
            }
        })
        // talk(false) comes only after the whole tone has been read, so the clip should hold all
        // 8000 samples.
        GroupState.talk(true)
        waitFor { pos.get() == tone.size }
        GroupState.talk(false)

        var clip: JSONObject
        // Skips member and floor messages until the clip arrives; a 10 s poll that returns null
        // fails checkNotNull.
        do { clip = checkNotNull(bobGot.poll(10, TimeUnit.SECONDS)) } while (clip.getString("type") != "clip")
        assertEquals(GroupState.ui.value.myId, clip.getString("from"))
        // The clip's data is Base64 of the encoded Clip bytes, and decoding must give back 8000
        // samples.
        assertEquals(tone.size, Clip.decode(java.util.Base64.getDecoder().decode(clip.getString("data"))).size)
        // The test buddy repeats it; the app decodes the echo to the same length.
        waitFor { GroupState.ui.value.recent.any { it.from == "g_testbuddy" } }
        assertEquals(tone.size, GroupState.ui.value.recent.first { it.from == "g_testbuddy" }.pcm.size)
    }

    @Test
    fun someoneElseHoldingTheFloorKeepsMeQuiet() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val svc = join("000000")
        waitFor { GroupState.ui.value.status == ConnStatus.CONNECTED }
        // Bob takes the floor first, and the test waits until the app shows him as the talker.
        bobJoins().send("""{"type":"talk_start"}""")
        waitFor { GroupState.ui.value.talker == "bob" }
        // Pressing talk on the service while Bob holds the floor must leave meTalking false.
        svc.talkDown()
        assertFalse(GroupState.ui.value.meTalking)
    }

    @Test
    @Config(shadows = [MicHeldElsewhere::class])
    fun aMicrophoneHeldElsewhereGivesTheFloorBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        join("000000")
        waitFor { GroupState.ui.value.status == ConnStatus.CONNECTED }
        bobJoins()
        GroupState.talk(true)
        // With the microphone unavailable, the app shows this message.
        waitFor { GroupState.ui.value.message == "The microphone is not available" }
        // A floor message without a talker field tells Bob that the floor is free again.
        waitFor { bobGot.any { it.getString("type") == "floor" && !it.has("talker") } }
    }

    @Test
    fun aGroupRoomRefusesAGuest() {
        // Room 123456 is treated as a group room, and with no signed-in account the join is
        // refused, leaving the group inactive.
        join("123456")
        waitFor { !GroupState.ui.value.active }
        assertEquals("Please sign in to join a group", GroupState.ui.value.message)
    }
}

/** A microphone that another app holds: the recorder does not initialize. */
@Implements(AudioRecord::class)
class MicHeldElsewhere {
    /**
     * Every AudioRecord reports STATE_UNINITIALIZED while this shadow is in use.
     */
    @Implementation fun getState() = AudioRecord.STATE_UNINITIALIZED
}
