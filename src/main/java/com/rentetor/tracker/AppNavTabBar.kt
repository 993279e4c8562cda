/*
 * Shows GlowBar only when the current route is in Routes.TABS and is not record, passing it the
 * current badges, the live recording flag and the controller.
 */
package com.rentetor.tracker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.rentetor.tracker.account.Badges
import com.rentetor.tracker.tracking.LiveState
import com.rentetor.tracker.ui.navigateTab

/** 底部导航：仅在 Tab 根页（非录制）显示。 */
internal class AppNavTabBar(
    private val route: String?,
    private val nav: NavHostController,
    private val badgesState: State<Badges>,
    private val liveState: State<LiveState>,
) {
    @Composable
    operator fun invoke() {
        // A null route, a non-tab route or record draws nothing; home and tracks pass true as the
        // fourth argument, and other tabs pass false.
        if (route != null && route in Routes.TABS && route != "record") {
            GlowBar(
                route,
                badgesState.value,
                liveState.value.recording,
                route == "home" || route == "tracks",
                nav,
                { nav.navigateTab("record") },
            )
        }
    }
}
