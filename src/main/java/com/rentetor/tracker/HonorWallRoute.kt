/*
 * Wraps HonorWallScreen as a route object; its composable invoke operator draws the screen with
 * the navigation controller passed to the constructor.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.HonorWallScreen

internal class HonorWallRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        HonorWallScreen(nav)
    }
}
