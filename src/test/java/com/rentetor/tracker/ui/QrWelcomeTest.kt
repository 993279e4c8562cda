/*
 * Covers three routes by which a QR invitation reaches the app: decoding a saved picture of a
 * friend code, typing a group's six-digit short code, and opening the group link as an ACTION_VIEW
 * intent. annaCodes fetches both of Anna's codes from the local server, so every test acts as Bob
 * on codes that Anna owns. Each route ends in a confirmation shown by QrWelcomeHost; it is
 * clicked, and the result is checked against Bob's friends or groups on the server. After each
 * test, QrIntake is cleared for ctx before the server stops.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.qr.QrIntake
import com.rentetor.tracker.qr.qrBitmap
import com.rentetor.tracker.startTestServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class QrWelcomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val screen = ScreenRule()
    private val server = startTestServer()
    /**
     * The application context is used to write the cache file, grant permissions, handle the
     * picked image and clear QrIntake.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() { QrIntake.clear(ctx); server.stop() }

    /** Anna's friend code and a group's invite code; Bob is signed in afterwards. */
    private fun annaCodes() = runBlocking {
        Api.register("anna", "secret12", "Anna")
        val friend = Api.qrMy()
        val group = Api.groupQr(Api.createGroup("Powder").id)
        Api.logout(); Api.register("bob", "secret12", "Bob")
        friend to group
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scanningAPictureOfAnothersCodeMakesFriends() {
        val url = annaCodes().first.url
        // Writes Anna's friend link as a QR PNG into the cache directory, as an album picture
        // would be.
        val f = File(ctx.cacheDir, "code.png").apply { outputStream().use { qrBitmap(url).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The camera permission is granted before showing ScanScreen, so it can create its camera
        // view.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val scenario = screen.show { ScanScreen(it); QrWelcomeHost(it) }
        compose.waitForIdle()
        var cameras = 0
        // Walks the whole view tree recursively; exactly one DecoratedBarcodeView means the
        // scanner view was created once, not duplicated.
        scenario.onActivity { a ->
            fun count(v: View) { if (v is DecoratedBarcodeView) cameras++; if (v is ViewGroup) for (i in 0 until v.childCount) count(v.getChildAt(i)) }
            count(a.window.decorView)
        }
        assertEquals(1, cameras)
        // Calls the album handler directly with the file's URI instead of going through a picker,
        // with fresh states, a bare NavController and runBlocking's scope as its coroutine scope.
        runBlocking { handleAlbumPick(ctx, Uri.fromFile(f), mutableStateOf(""), mutableStateOf(""), NavController(ctx), this, mutableStateOf(false)) }
        compose.waitForText("Add friend")
        compose.onNodeWithText("Add friend").performClick()
        compose.waitForText("You’re now friends 🎉")
        assertEquals(listOf("Anna"), runBlocking { Api.friends().friends.map { it.nickname } })
    }

    @Test
    fun typingASixDigitCodeJoinsTheGroup() {
        val short = annaCodes().second.short
        screen.show { ScanScreen(it); QrWelcomeHost(it) }
        compose.onNodeWithText("Or type the 6-digit code").performTextInput(short)
        // Scrolled first, because the OK button can sit below the visible area.
        compose.onNodeWithText("OK").performScrollTo().performClick()
        compose.waitForText("Join group")
        compose.onNodeWithText("Join group").performClick()
        compose.waitForText("Welcome aboard 🎉")
        // single() also asserts that Bob is now in exactly one group.
        assertEquals("Powder", runBlocking { Api.groups().single().name })
    }

    @Test
    fun anInvitationLinkFromOutsideIsAccepted() {
        val url = annaCodes().second.url
        // The activity starts from a VIEW intent carrying the group link, as it would when a link
        // is opened from another app.
        screen.show(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(ctx, MainActivity::class.java)) { QrWelcomeHost(it) }
        compose.waitForText("Join group")
        compose.onNodeWithText("Join group").performClick()
        compose.waitForText("Welcome aboard 🎉")
        assertTrue(runBlocking { Api.groups() }.any { it.name == "Powder" })
    }
}
