/*
 * Hosts MeScreen as a navigation destination, passing it the stored controller.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.MeScreen

internal class AppNavMeScreen(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Scope and entry go unread, so no route arguments reach MeScreen.
        MeScreen(nav)
    }
}
