/*
 * Ends a course through the API, then registers the result and tries to upload it, leaves the
 * group service, and opens the course screen. If the API call fails, it only resets the two dialog
 * states.
 */
package com.rentetor.tracker.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.rentetor.tracker.account.Api
import com.rentetor.tracker.coach.CourseUpload
import com.rentetor.tracker.group.GroupService

internal suspend fun endCourseAndNavigate(
    cid: String,
    ctx: Context,
    nav: NavController,
    ending: MutableState<Boolean>,
    askEndCourse: MutableState<String?>,
) {
    val er = runCatching { Api.courseEnd(cid) }
    // On failure nothing is registered, uploaded or navigated, so the user stays on the current
    // screen.
    if (er.isFailure) {
        ending.value = false
        askEndCourse.value = null
        return
    }
    val end = er.getOrThrow()
    CourseUpload.register(end)
    // An upload failure does not stop the navigation
    runCatching { CourseUpload.tick(ctx) }
    GroupService.leave(ctx)
    nav.navigate("course/$cid")
    ending.value = false
    askEndCourse.value = null
}
