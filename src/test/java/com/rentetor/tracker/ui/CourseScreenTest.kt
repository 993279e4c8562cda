/*
 * Walks the live-lesson screen through a whole lesson against a local coach server, switching the
 * Api session between a coach and a student between screens. startLesson registers an approved
 * coach and starts a lesson, and its result holds the course, its group and a join QR. The first
 * test shows CourseScreen in turn to the coach, to a student who joins by short code, to the coach
 * who ends the lesson, and to the student reading the sent summary. Each screen is closed before
 * the session changes. The second test joins the lesson's group through GroupService and ends the
 * lesson from Home in a launched MainActivity.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.CoachCert
import com.rentetor.tracker.account.CourseComment
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.account.CoachProfile
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ActivityScenario
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import org.junit.After
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class CourseScreenTest {
    /**
     * The rule owns no activity, because screens come from ScreenRule or from ActivityScenario.
     * Dispatchers.Main keeps effects on the main thread.
     */
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)
    @get:Rule val screen = ScreenRule()
    private val server = startCoachServer()

    @After fun stop() = server.stop()

    /** Coach C, approved, with a lesson just started. */
    private fun startLesson() = runBlocking {
        Api.logout(); Api.register("coachc", "secret12", "Coach C")
        val cert = Api.coachCert(ByteArray(64) { it.toByte() })
        Api.coachApply(CoachProfile("Carl C", "", "Test Peak", "ski", certs = listOf(CoachCert("ISIA", "1", listOf(cert))), email = "c@x.org"))
        // The returned triple is destructured by each test into course, group and QR.
        Api.courseStart(null, null, "Test Peak")
    }

    @Test fun coachStartsALessonAStudentJoinsTheCoachEndsItAndTheStudentReadsTheSummary() {
        val (course, _, qr) = startLesson()
        val first = screen.show { CourseScreen(it, course.id) }
        compose.waitForText(L("我的课程", "My lesson"))
        compose.onNodeWithContentDescription(L("加入课程二维码", "Join-lesson QR code")).assertExists()

        // Each shown screen is closed before the next session switch, so only one CourseScreen is
        // composed at a time.
        first.close()
        // The student joins with the QR's short code instead of its token. The student's id is
        // kept to key the summary comment sent later.
        val stu = runBlocking { Api.logout(); Api.register("stud", "secret12", "Stu"); Api.qrAccept(null, qr!!.short); Api.me.value!!.id }
        val second = screen.show { CourseScreen(it, course.id) }
        compose.waitForText(L("Coach C 教练的课程", "Lesson with Coach C"))
        // The member count of two covers the coach and the one joined student.
        compose.waitForText(L("课程成员（2）", "In this lesson (2)"))

        second.close()
        runBlocking { Api.logout(); Api.login("coachc", "secret12") }
        val third = screen.show { CourseScreen(it, course.id) }
        compose.waitForText(L("结束课程，生成总结", "End lesson & generate the summary"))
        compose.onNodeWithText(L("结束课程，生成总结", "End lesson & generate the summary")).performScrollTo().performClick()
        // The first click opens a confirmation, and this click ends the lesson, after which the
        // feedback step appears.
        compose.onNodeWithText(L("结束并生成总结", "End & generate summary")).performClick()
        compose.waitForText(L("写点评并发送", "Write feedback & send"))

        // The coach sends the summary; the student opens the lesson and reads it, which marks it seen.
        runBlocking { Api.courseSend(course.id, mapOf(stu to CourseComment("Great carving", mapOf("edge" to 2))), mapOf("edge" to "Edging"), emptyList(), null) }
        third.close()
        runBlocking { Api.logout(); Api.login("stud", "secret12") }
        screen.show { CourseScreen(it, course.id) }
        compose.waitForText("Great carving")
        compose.waitForText(L("Edging · 已掌握", "Edging · Mastered"))
        // Polls the stored seen-flag, because it is written after the summary is displayed, not at
        // the same moment.
        compose.waitUntil(5_000) { summarySeen(ApplicationProvider.getApplicationContext(), course.id) }
    }

    /** In the lesson's group, the app opens on Home; its card's "End course" ends the lesson and opens its summary step. */
    @Test @Config(qualifiers = "h1600dp")   // the sheet's first card sits below a phone-sized screen
    fun coachEndsTheLessonFromHomesGroupCard() {
        val (course, group, _) = startLesson()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Joining records a service start, and Robolectric does not run it, so the next line
        // creates the service from that intent and starts it by hand.
        GroupService.join(app, GroupPrefs.server(app), group.code)
        Robolectric.buildService(GroupService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Waits until the group state links the group to this course before launching the
        // activity, so Home can show the course card.
        compose.waitUntil(10_000) { GroupState.ui.value.group?.course == course.id }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("End course")
            compose.onNodeWithText("End course").performClick()
            compose.onNodeWithText(L("结束并生成总结", "End & generate summary")).performClick()
            compose.waitForText(L("写点评并发送", "Write feedback & send"))
            // Ending the lesson from the card also leaves the group state inactive.
            assertFalse(GroupState.ui.value.active)
        }
    }
}
