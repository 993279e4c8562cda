/*
 * Exposes CoachScreen as a route object; calling it with a scope and back-stack entry composes the
 * screen, passing the held navigation controller.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.CoachScreen

internal class CoachRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        CoachScreen(nav)
    }
}
