/*
 * Wraps ScanScreen in a callable route object whose invoke operator composes it with the
 * navigation controller given to the constructor.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.ScanScreen

internal class ScanRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ScanScreen(nav)
    }
}
