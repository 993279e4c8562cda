/*
 * Callable route object holding the nav controller; invoked as a composable destination, it
 * renders RecordDiagScreen with that controller so the screen can navigate.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.RecordDiagScreen

/**
 * Ignores scope and entry.
 */
class RecordDiagRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RecordDiagScreen(nav)
    }
}
