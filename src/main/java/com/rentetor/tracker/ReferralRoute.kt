/*
 * Adapts ReferralScreen to a route object whose invoke operator composes it, supplying the
 * navigation controller stored at construction time.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.ReferralScreen

internal class ReferralRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ReferralScreen(nav)
    }
}
