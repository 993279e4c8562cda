/*
 * Each test sets English, registers and signs in "anna", then composes MeScreen, either alone or
 * behind a small NavHost, and drives its editors by their visible labels. Results are read from
 * the shared Api.me value, or proven by signing in again against the local server. Picture
 * choosers are answered through Robolectric shadows: a generated PNG is served from a content URI
 * and returned as the result of the pending activity. The feedback test reads the server's stored
 * entries through reflection, because no Api call returns them.
 */
package com.rentetor.tracker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.AppNavPwButton
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.Lang
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Me tab against the stub server: profile fields, password, language, feedback, account. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MeScreenTest {
    /**
     * Effects run on Dispatchers.Main, the same dispatcher the app uses.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)
    private val server = startTestServer()

    /**
     * The server is a field, so it is already running when this registers anna; every test
     * therefore starts signed in.
     */
    @Before fun english() { Lang.set(compose.activity, Lang.EN); runBlocking { Api.register("anna", "secret12", "Anna") } }
    @After fun stop() = server.stop()

    private fun me() = compose.show { MeScreen(rememberNavController()) }
    /**
     * A label and the text field it names can share a text; requiring the SetText action picks the
     * editable node.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun editNicknameThenSignOut() {
        me()
        compose.onNodeWithText("Nickname").performClick()
        // Once the nickname editor is open it is the only editable node, so no label filter is
        // needed.
        compose.onNode(hasSetTextAction()).performTextReplacement("Snow")
        compose.onNodeWithText("Save").performClick()
        compose.waitTill { Api.me.value?.nickname == "Snow" }
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitTill { Api.me.value == null }
        compose.onNodeWithText("Not signed in").assertExists()
    }

    @Test
    fun emailGenderAndBirthdayAreSaved() {
        me()
        compose.onNodeWithText("E-mail").performClick()
        // An invalid address first must produce the error, and the valid address is saved only
        // after that.
        field("E-mail").performTextReplacement("not-an-address")
        compose.onNodeWithText("Save").performClick()
        compose.waitFor("This e-mail address is not valid")
        field("E-mail").performTextReplacement("anna@example.org")
        compose.onNodeWithText("Save").performClick()
        compose.waitTill { Api.me.value?.email == "anna@example.org" }
        compose.onNodeWithText("Gender").performClick()
        compose.onNodeWithText("Female").performClick()
        // The English screen shows "Female", but the stored profile value is "女".
        compose.waitTill { Api.me.value?.gender == "女" }
        compose.onNodeWithText("Birthday").performClick()
        // Picks day 15 of whatever month the picker opens on, so only the "-15" ending is checked,
        // whatever the year and month.
        compose.onNodeWithText("15", substring = true).performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitTill { Api.me.value?.birthday?.endsWith("-15") == true }
    }

    @Test
    fun changePasswordNeedsTheCurrentOne() {
        me()
        compose.onNodeWithText("Password").performClick()
        // Both fields start empty, so text input is enough. The retry uses replacement to
        // overwrite "wrong-pw".
        field("Current password").performTextInput("wrong-pw")
        field("New password").performTextInput("newpass99")
        compose.onNodeWithText("Save").performClick()
        compose.waitFor("The current password is wrong")
        field("Current password").performTextReplacement("secret12")
        compose.onNodeWithText("Save").performClick()
        // The editor title going away is the sign that the save succeeded.
        compose.waitFor("Change password", present = false)
        // Signing in with the new password proves the change reached the server, not just the
        // cached profile.
        runBlocking { Api.logout(); Api.login("anna", "newpass99") }
        assertEquals("Anna", Api.me.value?.nickname)
    }

    @Test
    fun passwordPromptOpensTheSetPasswordEditor() {
        // Starts from a quick-start account, which the test then gives a username and password.
        runBlocking { Api.logout(); Api.quickStart("Quinn") }
        compose.show {
            val nav = rememberNavController()
            NavHost(nav, "home") {
                // The prompt button sits on "home" and must navigate to the "profile" route, which
                // here hosts MeScreen.
                composable("home") { AppNavPwButton(nav, mutableStateOf(true))() }
                composable("profile") { MeScreen(nav) }
            }
        }
        // The prompt's label is matched in Chinese even though the test selected English.
        compose.onNodeWithText("在 Profile 设置打开").performClick()
        compose.waitFor("Set a login password")
        field("Username").performTextInput("quinn")
        field("New password").performTextInput("secret34")
        compose.onNodeWithText("Save").performClick()
        compose.waitTill { Api.me.value?.hasPassword == true }
        runBlocking { Api.logout(); Api.login("quinn", "secret34") }
        assertEquals("Quinn", Api.me.value?.nickname)
    }

    @Test
    fun languageButtonSwitchesToChinese() {
        me()
        compose.onNodeWithText("中文").performClick()
        compose.waitTill { Lang.mode(compose.activity) == Lang.ZH }
        assertTrue(!Lang.en)
    }

    /** Answers the next picture picker with a small PNG. */
    private fun pickPicture() {
        // A 40×30 bitmap encoded as PNG; PNG is lossless, so the quality argument has no effect.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://test/shot.png")
        // Any read of this URI through the activity's content resolver returns these PNG bytes.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        // Idling first ensures that the click which opens the picker has been recorded as a
        // started activity.
        compose.waitForIdle()
        val a = shadowOf(compose.activity)
        // Replies to the most recently started activity-for-result with RESULT_OK and the
        // picture's URI, as a picker app would.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun avatarIsUploaded() {
        me()
        compose.onNodeWithText("A").performClick()
        pickPicture()
        compose.waitFor("Photo updated")
        assertTrue(Api.me.value?.avatar.orEmpty().isNotEmpty())
    }

    @Test
    fun feedbackWithAScreenshotReachesTheServer() {
        me()
        compose.onNodeWithText("Feedback").performScrollTo().performClick()
        field("A problem or an idea").performTextInput("The map froze")
        // The leading space is part of the button's text and must match exactly.
        compose.onNodeWithText(" Attach a screenshot").performClick()
        pickPicture()
        compose.waitFor(" Change screenshot")
        compose.onNodeWithText("Send").performClick()
        compose.waitFor("The map froze", present = false)
        // Reads the private backend.feedback list off the server object by reflection.
        val got = server.javaClass.getDeclaredField("backend").apply { isAccessible = true }.get(server)
            .let { b -> b.javaClass.getDeclaredField("feedback").apply { isAccessible = true }.get(b) as List<*> }
        assertEquals(1, got.size)
        // The picked picture was a PNG, so a stored JPEG shows it was re-encoded between the pick
        // and the server.
        assertTrue(got.single().toString().contains("\"image\":\"/9j/"))   // a JPEG, Base64
    }

    @Test
    fun deleteAccountNeedsThePassword() {
        me()
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        field("Password").performTextInput("secret12")
        compose.onNodeWithText("Delete").performClick()
        compose.waitTill { Api.me.value == null }
        // runCatching turns the expected login failure into a result, so the test asserts that
        // sign-in no longer works.
        assertTrue(runCatching { runBlocking { Api.login("anna", "secret12") } }.isFailure)
    }
}
