/*
 * Turns a navigation back-stack entry into a WeatherScreen call, passing the controller held by
 * the instance.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.WeatherScreen

class WeatherComposable(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws when the entry has no arguments; a missing id key reads as 0.
        WeatherScreen(nav, entry.arguments!!.getLong("id"))
    }
}
