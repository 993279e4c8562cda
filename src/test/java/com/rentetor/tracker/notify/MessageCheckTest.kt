/*
 * Tests the message-check worker's private check against a stub server: a message from Bob to Anna
 * must post one notification titled "Bob" while the app is hidden, and none while it is visible.
 * check reaches the private method by reflection and hands it the current continuation, so it runs
 * as a real suspend call inside runBlocking. The test and the worker share the "msgcheck"
 * preferences and the AppVisible flag. stop clears the flag so later tests start with the app
 * hidden.
 */
package com.rentetor.tracker.notify

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.AppVisible
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageCheckTest {
    private val server = startTestServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() { server.stop(); AppVisible.visible = false }

    /** The worker's private check, called as Worker.doWork calls it. */
    private suspend fun check() = suspendCoroutineUninterceptedOrReturn<Any?> {
        // Seen through Java reflection, a suspend function takes its continuation as an extra last
        // parameter, so the lookup lists Context then Continuation; MessageCheck itself is the
        // receiver.
        MessageCheck::class.java.getDeclaredMethod("check", Context::class.java, Continuation::class.java)
            .apply { isAccessible = true }.invoke(MessageCheck, app, it)
    }

    @Test
    fun newMessageNotifiesOnceAndNotWhileVisible() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Api.register("anna", "secret12", "Anna")
        // Registering signs Anna in, so me holds her id before Bob's registration switches the
        // session to Bob.
        val anna = Api.me.value!!.id
        Api.register("bob", "secret12", "Bob")
        // Bob is the sender, which is why the notification's title is expected to be "Bob".
        Api.sendMessage(anna, "Hi Anna")
        // Anna signs in last, so check reads her inbox.
        Api.login("anna", "secret12")
        val sp = app.getSharedPreferences("msgcheck", Context.MODE_PRIVATE)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

        AppVisible.visible = true
        sp.edit().putLong("lastTs", 1L).commit()   // not the first run
        check()
        assertEquals(0, nm.allNotifications.size)

        AppVisible.visible = false
        // lastTs is set back to 1 before the second check, so Bob's message still counts as new
        // even if the visible run moved the stamp forward.
        sp.edit().putLong("lastTs", 1L).commit()
        check()
        assertEquals(1, nm.allNotifications.size)
        assertEquals("Bob", nm.allNotifications[0].extras.getString("android.title"))
    }
}
