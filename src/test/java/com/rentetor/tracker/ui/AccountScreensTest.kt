/*
 * Compose UI tests of the sign-in screens against a stub server, with the language forced to
 * English before each test so that lookups by label text match. Each test creates its accounts
 * through Api and then signs out, so the screen starts with no user. The cases cover a wrong
 * password, a taken nickname with suggestions, a reset by mailed code, the first-start welcome
 * leading to quick start, and account creation. Where a test has to navigate, it hosts its screens
 * in a small NavHost whose "home" route is only a Text, and it waits for that text.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rentetor.tracker.MainActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.material3.Text
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.Lang
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.navigation.NavType
import androidx.navigation.navArgument
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)
    private val server = startTestServer()

    @Before fun english() { Lang.set(androidx.test.core.app.ApplicationProvider.getApplicationContext(), Lang.EN) }
    @After fun stop() = server.stop()

    /**
     * Matching on an editable node that also shows the label finds the field, not other text with
     * the same words.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun wrongPasswordShowsTheServersError() {
        runBlocking { Api.register("anna", "secret12", "Anna"); Api.logout() }
        compose.show { LoginScreen(rememberNavController(), quick = false) }
        type("Username", "anna"); type("Password", "wrong-pw")
        // "Sign in" can match more than one clickable node; excluding selectable ones leaves the
        // button rather than a tab.
        compose.onNode(hasText("Sign in") and hasClickAction() and isSelectable().not()).performClick()
        compose.waitFor("Wrong username or password")
        // A failed login must leave no signed-in user.
        assertNull(Api.me.value)
    }

    @Test
    fun takenNicknameShowsSuggestions() {
        runBlocking { Api.register("anna", "secret12", "Anna"); Api.logout() }
        compose.show { LoginScreen(rememberNavController(), quick = true) }
        // Only text is typed, with no click, so the taken-name check must start from the input
        // itself.
        type("Nickname (optional)", "Anna")
        compose.waitFor("This nickname is taken")
        compose.onNodeWithText("Try:").assertExists()
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        // The e-mail is set while Anna is still signed in; it is where the reset code is sent.
        runBlocking { Api.register("anna", "secret12", "Anna"); Api.updateEmail("anna@example.org"); Api.logout() }
        compose.show {
            val nav = rememberNavController()
            NavHost(nav, "login") { composable("login") { LoginScreen(nav, quick = false) }; composable("home") { Text("Home") } }
        }
        type("Username", "anna")
        compose.onNodeWithText("Forgot password?").performClick()
        // The code reaches the test only through what is printed to System.out, so stdout is
        // captured during the send and restored in finally, even if waitFor fails.
        val out = ByteArrayOutputStream(); val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            compose.onNodeWithText("Send code").performClick()
            compose.waitFor("A code was sent to")
        } finally { System.setOut(old) }
        // The regex takes the six digits printed after Anna's username.
        val code = Regex("reset code for anna: (\\d{6})").find(out.toString())!!.groupValues[1]
        type("Code", code); type("New password", "newpass99")
        compose.onNodeWithText("Reset and sign in").performClick()
        compose.waitFor("Home")
        // Signing in again with the new password shows that the reset was stored by the server.
        runBlocking { Api.logout(); Api.login("anna", "newpass99") }
        assertEquals("Anna", Api.me.value?.nickname)
    }

    @Test
    fun firstStartShowsWelcomeThenQuickStart() {
        runBlocking { Api.logout() }
        // With no user signed in, the welcome screen is expected.
        assertTrue(Welcome.needed(compose.activity))
        compose.show {
            val nav = rememberNavController()
            NavHost(nav, "welcome") {
                composable("welcome") { WelcomeScreen(nav) }
                // The optional quick argument defaults to false and becomes LoginScreen's quick
                // flag.
                composable("login?quick={quick}", listOf(navArgument("quick") { type = NavType.BoolType; defaultValue = false })) {
                    LoginScreen(nav, it.arguments!!.getBoolean("quick"))
                }
                composable("home") { Text("Home") }
            }
        }
        compose.onNodeWithText("Quick start").performClick()
        type("Nickname (optional)", "Quinn")
        compose.onNodeWithText("Get started").performClick()
        compose.waitFor("Home")
        assertEquals("Quinn", Api.me.value?.nickname)
        // Finishing the quick start clears the need for the welcome screen.
        assertFalse(Welcome.needed(compose.activity))
    }

    @Test
    fun createAnAccount() {
        runBlocking { Api.logout() }
        compose.show {
            val nav = rememberNavController()
            NavHost(nav, "login") { composable("login") { LoginScreen(nav, quick = false) }; composable("home") { Text("Home") } }
        }
        // "Create" switches the screen to the registration form, which adds the Nickname field.
        compose.onNodeWithText("Create").performClick()
        type("Username", "anna"); type("Password", "secret12"); type("Nickname", "Anna")
        compose.onNodeWithText("Get started").performClick()
        compose.waitFor("Home")
        assertEquals("anna", Api.me.value?.username)
    }
}
