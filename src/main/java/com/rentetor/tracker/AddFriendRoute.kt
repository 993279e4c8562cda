/*
 * Wraps AddFriendScreen in a route object; its invoke operator, called with an animation scope and
 * back-stack entry, composes that screen using the stored navigation controller.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.AddFriendScreen

internal class AddFriendRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AddFriendScreen(nav)
    }
}
