package com.rentetor.tracker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.rentetor.tracker.BookingEditComposable
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.CoachCert
import com.rentetor.tracker.account.CoachProfile
import java.io.File
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CoachScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = startCoachServer()

    @After fun stop() = server.stop()

    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()

    @Test
    fun appliesWithACertificatePhoto() {
        runBlocking { Api.register("cora", "secret12", "Cora") }
        compose.show { CoachScreen(rememberNavController()) }
        compose.waitForText("Apply as a certified instructor")
        compose.onNodeWithText("Full name").performTextInput("Cora Lee")
        compose.onNodeWithText("Home resort").performTextInput("Wanlong")
        compose.onNodeWithText("E-mail").performTextInput("cora@example.com")
        compose.onNodeWithText("Issued by").performTextInput("CSIA")
        compose.onNodeWithText("+ Certificate photo").performClick()
        val pic = File(compose.activity.cacheDir, "cert.jpg").apply { writeBytes(jpeg()) }
        val a = shadowOf(compose.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("📄").assertExists() }.isFailure && compose.onAllNodes(androidx.compose.ui.test.hasText("Issued by")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Submit application").performClick()
        compose.waitForText("My bookings")
        assertEquals("approved", runBlocking { Api.coachMe() }.status)
    }

    @Test
    fun addsEditsAndDeletesABooking() {
        runBlocking {
            Api.register("carl", "secret12", "Carl")
            Api.coachApply(CoachProfile("Carl", "", "Wanlong", "ski", certs = listOf(CoachCert("CSIA", "2", listOf(Api.coachCert(jpeg())))), email = "carl@example.com"))
        }
        compose.show {
            val nav = rememberNavController()
            NavHost(nav, "coach") {
                composable("coach") { CoachScreen(nav) }
                composable("coachBooking?id={id}&date={date}", listOf(navArgument("id") { defaultValue = "" }, navArgument("date") { defaultValue = "" })) {
                    BookingEditComposable(nav)(this, it)
                }
            }
        }
        compose.waitForText("No bookings yet")
        compose.onNodeWithText("+ New booking").performClick()
        compose.onNodeWithText("Note").performTextReplacement("Tom")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("No students")
        compose.onNodeWithText("No students").performClick()
        compose.onNodeWithText("Add to system calendar").performClick()
        assertEquals(Intent.ACTION_INSERT, shadowOf(compose.activity).nextStartedActivity.action)
        compose.onNodeWithText("Confirmed").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("No students")
        assertEquals("confirmed", runBlocking { Api.coachBookings() }.single().status)
        compose.onNodeWithText("No students").performClick()
        compose.onNodeWithText("Delete booking").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("No bookings yet")
        assertEquals(0, runBlocking { Api.coachBookings() }.size)
    }
}
