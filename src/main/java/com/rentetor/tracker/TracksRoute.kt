/*
 * Adapts TracksScreen to a route object; its composable invoke operator renders the screen using
 * the navigation controller captured when the route was built.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.TracksScreen

internal class TracksRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        TracksScreen(nav)
    }
}
