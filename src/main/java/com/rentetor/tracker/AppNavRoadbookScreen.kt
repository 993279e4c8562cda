/*
 * Hosts RoadbookScreen as a navigation destination; invoke ignores the transition scope and
 * back-stack entry and forwards only the stored controller.
 */
package com.rentetor.tracker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.RoadbookScreen

/** 路书页。 */
internal class AppNavRoadbookScreen(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        RoadbookScreen(nav)
    }
}
