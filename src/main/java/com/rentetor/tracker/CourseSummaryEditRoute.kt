package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.CourseSummaryEditScreen

/**
 * Opens the summary edit screen for the course named by the route's "id" argument.
 */
internal class CourseSummaryEditRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Both !! throw NullPointerException if this route is reached without a string "id"
        // argument.
        CourseSummaryEditScreen(nav, entry.arguments!!.getString("id")!!)
    }
}
