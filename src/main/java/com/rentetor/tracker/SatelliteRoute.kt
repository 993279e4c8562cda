/*
 * Callable route object that keeps the nav controller and, when invoked as a composable
 * destination, renders SatelliteScreen with it so the screen can navigate.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.SatelliteScreen

class SatelliteRoute(private val nav: NavHostController) {
    /**
     * Ignores scope and entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SatelliteScreen(nav)
    }
}
