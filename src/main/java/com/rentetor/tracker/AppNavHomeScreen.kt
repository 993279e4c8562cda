/*
 * Renders HomeScreen for a navigation destination, ignoring the transition scope and back-stack
 * entry passed to invoke.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.HomeScreen

/** home 主页。 */
internal class AppNavHomeScreen(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Only the held controller is forwarded.
        HomeScreen(nav)
    }
}
