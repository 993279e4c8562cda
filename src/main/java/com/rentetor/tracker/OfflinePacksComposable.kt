/*
 * Renders OfflinePacksScreen for its route with only the held controller, so the back-stack entry
 * and its arguments are never read.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.OfflinePacksScreen

class OfflinePacksComposable(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        OfflinePacksScreen(nav)
    }
}
