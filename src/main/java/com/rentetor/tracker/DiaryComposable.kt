/*
 * Turns a navigation back-stack entry into a DiaryScreen call, passing the controller held by the
 * instance.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.DiaryScreen

class DiaryComposable(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws when the entry has no arguments; a missing epochDay key reads as 0.
        DiaryScreen(nav, entry.arguments!!.getLong("epochDay"))
    }
}
