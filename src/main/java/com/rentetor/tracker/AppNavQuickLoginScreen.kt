/*
 * Renders LoginScreen with the quick flag fixed to true, unlike the login destination that reads
 * it from route arguments.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.LoginScreen

internal class AppNavQuickLoginScreen(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The back-stack entry is not read, so quick mode is always on here.
        LoginScreen(nav, true)
    }
}
