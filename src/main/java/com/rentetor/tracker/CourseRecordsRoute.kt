/*
 * Turns CourseRecordsScreen into a callable route: the composable invoke operator renders it,
 * giving it the navigation controller supplied when the route was created.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.CourseRecordsScreen

internal class CourseRecordsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        CourseRecordsScreen(nav)
    }
}
