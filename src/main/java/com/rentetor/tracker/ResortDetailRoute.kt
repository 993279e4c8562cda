/*
 * Exposes ResortDetailScreen as a route object; its composable invoke operator draws the screen,
 * passing the navigation controller held since construction.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.ResortDetailScreen

internal class ResortDetailRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ResortDetailScreen(nav)
    }
}
