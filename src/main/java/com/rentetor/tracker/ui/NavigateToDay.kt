/*
 * When called, navigates to the day route for the epoch day of the entry's last value.
 */
package com.rentetor.tracker.ui

import androidx.navigation.NavController
import com.rentetor.tracker.Routes

internal class NavigateToDay(
    private val nav: NavController,
    private val v: Visited,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.day(epochDayOf(v.last)))
    }
}
