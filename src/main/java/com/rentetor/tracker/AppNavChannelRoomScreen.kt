/*
 * Wraps ChannelRoomScreen as a navigation destination; invoke ignores its transition scope and
 * back-stack entry, so no route argument reaches the room screen.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.ChannelRoomScreen

/** 频道会话页。 */
internal class AppNavChannelRoomScreen(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ChannelRoomScreen(nav)
    }
}
