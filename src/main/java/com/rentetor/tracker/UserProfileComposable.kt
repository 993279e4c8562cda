/*
 * Turns a navigation back-stack entry into a UserProfileScreen call, passing the controller held
 * by the instance.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentetor.tracker.ui.UserProfileScreen

class UserProfileComposable(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws NullPointerException when the entry has no arguments or no id.
        UserProfileScreen(nav, entry.arguments!!.getString("id")!!)
    }
}
