/*
 * Registers an account on a local test server and shows MyQrScreen through ScreenRule. It then
 * checks that the short code on screen, formatted by prettyShort, is the one the server reports.
 * Asking for a new code must change the server's code and put the new one on screen.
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
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyQrScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val screen = ScreenRule()
    private val server = startTestServer()

    @After fun stop() = server.stop()

    @Test
    fun showsMyCodeAndResetsIt() {
        runBlocking { Api.register("anna", "secret12", "Anna") }
        screen.show { MyQrScreen(it) }
        // Read from the server after the screen is shown, and compared with what it displays.
        val old = runBlocking { Api.qrMy() }.short
        compose.waitForText(prettyShort(old))
        compose.onNodeWithText("Get a new code", substring = true).performScrollTo().performClick()
        compose.waitForText("New QR code ready")
        val now = runBlocking { Api.qrMy() }.short
        // Resetting must produce a different short code, not merely redisplay the old one.
        assertNotEquals(old, now)
        compose.onNodeWithText(prettyShort(now)).assertExists()
    }
}
