/*
 * Adapts BlockListScreen to a route object whose composable invoke operator draws the screen with
 * the navigation controller captured at construction.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.BlockListScreen

internal class BlockListRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        BlockListScreen(nav)
    }
}
