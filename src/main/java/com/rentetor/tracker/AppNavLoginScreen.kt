/*
 * Renders LoginScreen for a destination, reading its quick flag from the back-stack entry's
 * arguments.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.LoginScreen

/** 登录页；路由参数 "quick" 缺省为 false。 */
internal class AppNavLoginScreen(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // With no arguments bundle the flag falls back to false, and getBoolean also yields false
        // when the key is missing.
        val quickVal = entry.arguments?.getBoolean("quick") ?: false
        LoginScreen(nav, quick = quickVal)
    }
}
