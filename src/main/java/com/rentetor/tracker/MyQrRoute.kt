/*
 * Makes MyQrScreen callable as a route: invoking it with a scope and entry composes the screen
 * using the held navigation controller.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.MyQrScreen

internal class MyQrRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        MyQrScreen(nav)
    }
}
