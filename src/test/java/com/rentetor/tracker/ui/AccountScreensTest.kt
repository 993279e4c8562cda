package com.rentetor.tracker.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.Lang
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val compose = createComposeRule()
    private val server = startTestServer()

    @Before fun english() { Lang.set(androidx.test.core.app.ApplicationProvider.getApplicationContext(), Lang.EN) }
    @After fun stop() = server.stop()

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        runBlocking { Api.register("anna", "secret12", "Anna"); Api.logout() }
        compose.setContent { LoginScreen(rememberNavController(), quick = false) }
        type("Username", "anna"); type("Password", "wrong-pw")
        compose.onNode(hasText("Sign in") and hasClickAction() and isSelectable().not()).performClick()
        waitFor("Wrong username or password")
        assertNull(Api.me.value)
    }

    @Test
    fun takenNicknameShowsSuggestions() {
        runBlocking { Api.register("anna", "secret12", "Anna"); Api.logout() }
        compose.setContent { LoginScreen(rememberNavController(), quick = true) }
        type("Nickname (optional)", "Anna")
        waitFor("This nickname is taken")
        compose.onNodeWithText("Try:").assertExists()
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        runBlocking { Api.register("anna", "secret12", "Anna"); Api.updateEmail("anna@example.org"); Api.logout() }
        compose.setContent { LoginScreen(rememberNavController(), quick = false) }
        compose.onNodeWithText("Forgot password?").performClick()
        type("Username", "anna")
        val out = ByteArrayOutputStream(); val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            compose.onNodeWithText("Send code").performClick()
            waitFor("A code was sent to")
        } finally { System.setOut(old) }
        val code = Regex("reset code for anna: (\\d{6})").find(out.toString())!!.groupValues[1]
        type("Code", code); type("New password", "newpass99")
        compose.onNodeWithText("Reset and sign in").performClick()
        compose.waitUntil(10_000) { Api.me.value != null }
        runBlocking { Api.logout(); Api.login("anna", "newpass99") }
        assertEquals("Anna", Api.me.value?.nickname)
    }

    @Test
    fun editNicknameThenSignOut() {
        runBlocking { Api.register("anna", "secret12", "Anna") }
        compose.setContent { MeScreen(rememberNavController()) }
        compose.onNodeWithText("Nickname").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Snow")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { Api.me.value?.nickname == "AnnaSnow" }
        compose.onNodeWithText("Sign out").performClick()
        compose.waitUntil(10_000) { Api.me.value == null }
        compose.onNodeWithText("Not signed in").assertExists()
    }
}
