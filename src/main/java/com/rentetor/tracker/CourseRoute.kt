/*
 * Composes CourseScreen with the stored navigation controller and the "id" string argument read
 * from the back-stack entry.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.CourseScreen

internal class CourseRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // If the entry has no arguments bundle or no "id" key, a !! throws NullPointerException
        // while composing.
        CourseScreen(nav, entry.arguments!!.getString("id")!!)
    }
}
