/*
 * Tests the coach's summary editor for an ended course against a stub server whose config is
 * copied into a temporary directory. endedCourse makes the signed-in user a coach, starts a course
 * from a booking with one hand-added student, has a second user join its group, and ends the
 * course. One test writes notes and a new skill and checks the sent summary and the coach's saved
 * skill list. The other points the app at a proxy on which only the skill-list load fails. It then
 * checks that sending does not overwrite the list already stored on the server.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Booking
import com.rentetor.tracker.account.BookingStudent
import com.rentetor.tracker.account.CoachCert
import com.rentetor.tracker.account.CoachProfile
import com.rentetor.tracker.account.SkillItem
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.Lang
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.DataInputStream

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CourseSummaryEditScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)
    // A copy of the stub config where applying as a coach needs no invites.
    private val server = startTestServer(java.nio.file.Files.createTempDirectory("stub").toFile().also {
        // The regex accepts any spacing before the number, so the value is zeroed however the stub
        // file formats that key.
        it.resolve("config.json").writeText(java.io.File("stubs/data/config.json").readText().replace(Regex("\"referralNeed\": *\\d+"), "\"referralNeed\": 0"))
    })
    @After fun stop() = server.stop()

    /** Anna becomes a coach and ends a course with Bob (who joined its group) and Cleo (added by hand). */
    private fun endedCourse(u: TwoUsers) = runBlocking {
        val cert = Api.coachCert(byteArrayOf(1, 2, 3))
        Api.coachApply(CoachProfile("Anna Coach", "", "Test Resort", "ski", emptyList(), listOf(CoachCert("ISIA", "1", listOf(cert))), "anna@example.com"))
        // The booking names its student only by name, and this is how a participant without an
        // account enters the course.
        val booking = Api.saveBooking(Booking(date = java.time.LocalDate.now().toString(), students = listOf(BookingStudent(name = "Cleo"))))
        val (course, group, _) = Api.courseStart(booking.id, null, "Test Resort")
        // The second user posts the group code to the join endpoint, so that user is a member when
        // the course ends.
        u.bob("/api/groups/join", JSONObject().put("code", group.code))
        // The course is ended before the editor opens, because the editor works on an ended
        // course, and only its id is returned.
        Api.courseEnd(course.id).id
    }

    @Test
    fun coachWritesNotesAndASkillAndSendsTheSummary() {
        // Forces English so the English labels in the matchers below are the ones rendered.
        Lang.set(androidx.test.core.app.ApplicationProvider.getApplicationContext(), Lang.EN)
        val u = TwoUsers()
        val courseId = endedCourse(u)
        compose.show { CourseSummaryEditScreen(rememberNavController(), courseId) }
        compose.waitFor("Notes for Bob")
        compose.onNodeWithText("Course context for Cleo (saved per profile)").assertExists() // a hand-added student
        // Adding hasSetTextAction picks the editable field whose text matches, not another node
        // that carries the same words.
        compose.onNode(hasSetTextAction() and hasText("Notes for Bob")).performTextInput("Good turns today")
        // The first "+ Skill" belongs to the student whose notes were just typed, as the
        // assertions on that student's comment below confirm.
        compose.onAllNodesWithText("+ Skill")[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("Skill name")).performTextInput("Carving")
        compose.onNodeWithText("Add").performClick()
        // Clicking the new skill chip attaches it to the student. The "○" mark and the later check
        // of level 0 show that it starts at the lowest level.
        compose.onAllNodesWithText("Carving")[0].performClick()
        compose.waitFor("Carving ○")
        compose.onNodeWithText("Send to students").performScrollTo().performClick()
        // Sending is asynchronous, so the test polls the course detail until the server reports a
        // sent summary.
        compose.waitTill { runBlocking { Api.courseDetail(courseId).sent } != null }
        val sent = runBlocking { Api.courseDetail(courseId).sent!! }
        assertEquals("Good turns today", sent.comments[u.bobId]!!.text)
        // The skill key is generated and not fixed, so it is read back, and the label map must tie
        // that key to "Carving".
        val key = sent.comments[u.bobId]!!.skills.keys.single()
        assertEquals(0, sent.comments[u.bobId]!!.skills[key])
        assertEquals("Carving", sent.skillLabels[key])
        // Sending also stores the new skill in the coach's own list on the server.
        assertEquals(listOf("Carving"), runBlocking { Api.coachSkills()!!.first.map { it.label } })
    }

    @Test
    fun skillListsThatFailToLoadAreNotOverwritten() {
        Lang.set(androidx.test.core.app.ApplicationProvider.getApplicationContext(), Lang.EN)
        val courseId = endedCourse(TwoUsers())
        // Seeds the coach's list with one skill that must survive the failed load.
        runBlocking { Api.saveCoachSkills(listOf(SkillItem("c1", "", "Carving")), emptyList()) }
        val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        // Rewrites the "server" entry of the "group" preferences. The screen's later Api calls go
        // to that address, which makes the proxy below take effect.
        fun serverAt(port: Int) = ctx.getSharedPreferences("group", android.content.Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:$port").commit()
        val proxy = skillsLoadFails()
        serverAt(proxy.listeningPort)
        compose.show { CourseSummaryEditScreen(rememberNavController(), courseId) }
        // The load failure surfaces as the proxy's error text.
        compose.waitFor("Skills unavailable")
        compose.onAllNodesWithText("+ Skill")[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("Skill name")).performTextInput("Moguls")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Send to students").performScrollTo().performClick()
        compose.waitTill { runBlocking { Api.courseDetail(courseId).sent } != null }
        proxy.stop()
        // The real server is restored before reading back, so the check sees what the send left
        // stored. A list of "Carving" alone means the skill added after the failed load did not
        // replace it.
        serverAt(server.port)
        assertEquals(listOf("Carving"), runBlocking { Api.coachSkills()!!.first.map { it.label } })
    }

    /** Passes each request on to the stub server, except the load of the coach's skills, which fails. */
    private fun skillsLoadFails() = object : NanoHTTPD(0) {
        override fun serve(s: IHTTPSession): Response {
            // Only the GET of the skill list fails, and every other request, including saves, is
            // forwarded.
            if (s.method == Method.GET && s.uri == "/api/coach/skills") {
                return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "application/json", """{"error":"Skills unavailable"}""")
            }
            // Reads exactly content-length bytes. A request without that header is forwarded with
            // an empty body.
            val body = ByteArray(s.headers["content-length"]?.toIntOrNull() ?: 0).also { DataInputStream(s.inputStream).readFully(it) }
            // The request goes to the real server's port with the same path and any query string
            // attached.
            val req = Request.Builder().url("http://127.0.0.1:${server.port}${s.uri}" + (s.queryParameterString?.let { "?$it" } ?: ""))
            // The authorization header is forwarded, so the real server sees the signed-in coach.
            s.headers["authorization"]?.let { req.header("Authorization", it) }
            // Only POST requests carry a body, and any other method goes out as GET, the builder's
            // default.
            if (s.method == Method.POST) req.post(body.toRequestBody(s.headers["content-type"]?.toMediaType()))
            return Api.http.newCall(req.build()).execute().use { r ->
                val b = r.body!!.bytes()
                // The upstream status, content type and bytes are copied into a fixed-length
                // response.
                newFixedLengthResponse(Response.Status.lookup(r.code), r.header("Content-Type"), ByteArrayInputStream(b), b.size.toLong())
            }
        }
    }.also { it.start() }
}
