/*
 * Adapts BetaScreen to a route object: invoking it composes the screen and hands over the
 * navigation controller given at construction.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.BetaScreen

internal class BetaRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        BetaScreen(nav)
    }
}
