/*
 * Turns a navigation back-stack entry into a BookingEditScreen call, passing the controller held
 * by the instance.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.BookingEditScreen

class BookingEditComposable(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments or keys, the id stays null and the date becomes empty text.
        BookingEditScreen(nav, entry.arguments?.getString("id"), entry.arguments?.getString("date") ?: "")
    }
}
