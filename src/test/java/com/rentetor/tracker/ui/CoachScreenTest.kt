/*
 * Drives the coach screens inside a Robolectric MainActivity against a local coach server that
 * each test instance starts and stops after its test. Each test creates accounts through Api, and
 * the session left by the last register or login decides whose view a screen loads. The test then
 * operates the composed screen and checks the outcome through Api as well as through the UI. One
 * test follows the instructor application, with the certificate photo picked through a faked
 * activity result. One walks a booking through create, edit, calendar export and delete. One
 * checks which route a course record opens for a student and for the coach.
 */
package com.rentetor.tracker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.key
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

/**
 * Every test runs on a 400dp-wide, 1600dp-tall screen, so a tall form is laid out further down
 * before any scrolling.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CoachScreenTest {
    // Effects run on the main thread as in the app: the test default (an unconfined dispatcher) resumes them on
    // the IO thread of Api's calls, where BookingEditScreen's popBackStack throws.
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and stop shuts
     * it down afterwards.
     */
    private val server = startCoachServer()

    @After fun stop() = server.stop()

    /**
     * Encodes a blank 40×30 bitmap as a quality-80 JPEG, which gives real image bytes for both the
     * certificate upload and the picked file.
     */
    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()

    @Test
    fun appliesWithACertificatePhoto() {
        // The account is registered before anything is composed, so the screen loads as a
        // signed-in user who is not yet a coach and shows the application form.
        runBlocking { Api.register("cora", "secret12", "Cora") }
        compose.show { CoachScreen(rememberNavController()) }
        compose.waitForText("Apply as a certified instructor")
        compose.onNodeWithText("Full name").performTextInput("Cora Lee")
        compose.onNodeWithText("Home resort").performTextInput("Wanlong")
        compose.onNodeWithText("E-mail").performTextInput("cora@example.com")
        compose.onNodeWithText("Issued by").performTextInput("CSIA")
        val add = compose.onNodeWithText("+ Certificate photo")
        // The button's top edge is recorded before the pick, so the wait below can detect the
        // layout shift that the thumbnail causes.
        val top = add.fetchSemanticsNode().boundsInRoot.top
        // The click launches a picker for a result, and Robolectric records that launch instead of
        // running it.
        add.performClick()
        val pic = File(compose.activity.cacheDir, "cert.jpg").apply { writeBytes(jpeg()) }
        val a = shadowOf(compose.activity)
        // Answers the recorded request with RESULT_OK and a file Uri for the JPEG just written to
        // the cache, as a picker would.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        // The uploaded photo's thumbnail pushes the button down.
        compose.waitUntil(10_000) { add.fetchSemanticsNode().boundsInRoot.top > top }
        compose.onNodeWithText("Submit application").performClick()
        // Reaching the bookings view means the submission succeeded, and the status check below
        // confirms the server approved it straight away.
        compose.waitForText("My bookings")
        assertEquals("approved", runBlocking { Api.coachMe() }.status)
        // The cached profile is refreshed so the honor wall reads the new certification instead of
        // the profile from before the application.
        runBlocking { Api.refreshMe() }
        compose.show { HonorWallScreen(rememberNavController()) }
        compose.waitForText("Certified Instructor")
    }

    @Test
    fun addsEditsAndDeletesABooking() {
        runBlocking {
            Api.register("carl", "secret12", "Carl")
            // The account is made an approved coach before composing, so the coach route opens on
            // the empty bookings list and not on the application form.
            Api.coachApply(CoachProfile("Carl", "", "Wanlong", "ski", certs = listOf(CoachCert("CSIA", "2", listOf(Api.coachCert(jpeg())))), email = "carl@example.com"))
        }
        compose.show {
            val nav = rememberNavController()
            NavHost(nav, "coach") {
                composable("coach") { CoachScreen(nav) }
                // Both query arguments default to an empty string, so the route resolves whether
                // or not a caller supplies id or date.
                composable("coachBooking?id={id}&date={date}", listOf(navArgument("id") { defaultValue = "" }, navArgument("date") { defaultValue = "" })) {
                    BookingEditComposable(nav)(this, it)
                }
            }
        }
        compose.waitForText("No bookings yet")
        compose.onNodeWithText("+ New booking").performClick()
        compose.onNodeWithText("Note").performTextReplacement("Tom")
        compose.onNodeWithText("Save").performClick()
        // The saved booking has no students, so its row in the list reads "No students", and
        // clicking that row reopens the booking for editing.
        compose.waitForText("No students")
        compose.onNodeWithText("No students").performClick()
        compose.onNodeWithText("Add to system calendar").performClick()
        // The calendar export goes out as an ACTION_INSERT intent, which the shadow activity
        // records as its next started activity.
        assertEquals(Intent.ACTION_INSERT, shadowOf(compose.activity).nextStartedActivity.action)
        compose.onNodeWithText("Confirmed").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("No students")
        // single() also fails if saving the edit created a second booking instead of updating the
        // first one.
        assertEquals("confirmed", runBlocking { Api.coachBookings() }.single().status)
        compose.onNodeWithText("No students").performClick()
        compose.onNodeWithText("Delete booking").performClick()
        // The first "Delete" asks for confirmation and this click confirms it.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("No bookings yet")
        assertEquals(0, runBlocking { Api.coachBookings() }.size)
    }

    @Test
    fun courseRecordsOpenTheSummaryOrTheCourse() {
        // Both accounts are registered, the second is made a coach and starts a course, and the
        // first then logs back in and joins through the QR token. The session is therefore the
        // student's when the block returns the course id.
        val id = runBlocking {
            Api.register("stu", "secret12", "Stu")
            Api.register("cleo", "secret12", "Cleo")
            Api.coachApply(CoachProfile("Cleo", "", "Wanlong", "ski", certs = listOf(CoachCert("CSIA", "2", listOf(Api.coachCert(jpeg())))), email = "cleo@example.com"))
            val (course, _, qr) = Api.courseStart(null, null, "Wanlong")
            Api.login("stu", "secret12")
            Api.qrAccept(qr!!.token, null)
            course.id
        }
        fun records(button: String) {
            compose.show {
                // Keying on the button text gives each call a fresh composition. The second show
                // then builds a new NavController that starts on courseRecords, instead of reusing
                // the one left on the opened route.
                key(button) {
                    val nav = rememberNavController()
                    NavHost(nav, "courseRecords") {
                        composable("courseRecords") { CourseRecordsScreen(nav) }
                        // The two target routes only render their name and id, so the waits below
                        // show which route was opened and for which course.
                        composable("course/{id}") { Text("course " + it.arguments?.getString("id")) }
                        composable("courseSummary/{id}") { Text("summary " + it.arguments?.getString("id")) }
                    }
                }
            }
            compose.waitForText(button)
            compose.onNodeWithText(button).performClick()
        }
        // The student's session from the QR join is still active, so the record offers "Open
        // lesson", and that leads to the course route.
        records("Open lesson")
        compose.waitForText("course $id")
        // After switching to the coach, the same record offers "Write summary", and that leads to
        // the summary route.
        runBlocking { Api.login("cleo", "secret12") }
        records("Write summary")
        compose.waitForText("summary $id")
    }
}
