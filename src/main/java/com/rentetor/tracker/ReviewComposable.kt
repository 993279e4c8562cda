/*
 * Turns a navigation back-stack entry into a ReviewScreen call, passing the controller held by the
 * instance.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.ReviewScreen

class ReviewComposable(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No arguments, or no stars key, both give 0 stars.
        ReviewScreen(nav, entry.arguments?.getInt("stars") ?: 0)
    }
}
