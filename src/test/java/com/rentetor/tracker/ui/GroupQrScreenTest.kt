/*
 * Creates a group for a newly registered account on the local test server and shows its QR screen.
 * The test checks that the screen shows the server's short code in display form. After the QR is
 * switched off, the server must report no QR for the group, and the old token must no longer
 * resolve as valid.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.qr.prettyShort
import com.rentetor.tracker.startTestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupQrScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val screen = ScreenRule()
    private val server = startTestServer()

    @After fun stop() = server.stop()

    @Test
    fun showsTheGroupCodeAndSwitchesItOff() {
        val g = runBlocking { Api.register("anna", "secret12", "Anna"); Api.createGroup("Powder") }
        screen.show { GroupQrScreen(it, g.id) }
        compose.waitForText("Invite code")
        // The QR is read from the server only after the screen has loaded, so the text check uses
        // the code the server actually issued.
        val qr = runBlocking { Api.groups().single().qr!! }
        // prettyShort gives the same display form of the short code that the screen renders.
        compose.onNodeWithText(prettyShort(qr.short)).assertExists()
        compose.onNodeWithText("Switch off QR code").performScrollTo().performClick()
        compose.waitForText("The QR code is off", substring = true)
        assertNull(runBlocking { Api.groups().single().qr })
        // Switching the QR off also stops its old token from resolving as valid.
        assertFalse(runBlocking { Api.qrResolve(qr.token, null) }.valid)
    }
}
