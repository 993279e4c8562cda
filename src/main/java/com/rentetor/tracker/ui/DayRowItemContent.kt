/*
 * Turns one daily aggregate of a lazy list into a HomeDay summary and draws it as a day row with a
 * remembered click action.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.util.Fmt

@Suppress("unused")
internal class DayRowItemContent(
    private val items: List<DayAgg>,
    private val nav: NavController,
    private val resortsState: State<List<Resort>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val d = items[i]
        // Ids with no match in the current resort list are dropped, and the rest keep their order;
        // two matches named A and B are labelled "A / B".
        val rs = d.resortIds.mapNotNull { id -> resortsState.value.firstOrNull { r -> r.id == id } }
        // Coordinates come from the first resolved resort only and stay null when none resolves;
        // the weekday is left empty.
        val h = HomeDay(
            epochDay = d.date.toEpochDay(),
            date = Fmt.date(d.date),
            weekday = "",
            resort = rs.joinToString(" / ") { r -> r.name },
            lat = rs.firstOrNull()?.lat,
            lon = rs.firstOrNull()?.lon,
            runs = d.runs, vertical = d.vertical, distance = d.distance, maxSpeed = d.maxSpeed,
        )
        val onClick = remember(nav, d) { DayDetailAction(nav, d) }
        DayRow(h, onClick)
    }
}
