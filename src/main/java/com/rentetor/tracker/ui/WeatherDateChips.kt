/*
 * Shows the chosen range on a full-width button and offers three preset chips that replace it. The
 * caller owns all three states; this code only writes them, raising pickState on a button tap and
 * setting startState and endState together on a chip tap.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

// Date range button plus quick-range chips (7 days, 16 days, next weekend)
@Composable
internal fun LazyItemScope.WeatherDateChips(
    pickState: MutableState<Boolean>,
    startState: MutableState<LocalDate>,
    endState: MutableState<LocalDate>
) {
    // Tapping only sets the flag to true; nothing here sets it back to false, so whatever reads
    // pickState has to clear it.
    FilledTonalButton(
        onClick = { pickState.value = true },
        modifier = Modifier.fillMaxWidth()
    ) {
        Icon(Icons.Filled.CalendarMonth, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        // Reading both states here makes the label update whenever a chip or anything else changes
        // them.
        Text("${startState.value.format(MD)} ${weekday(startState.value)}  –  ${endState.value.format(MD)} ${weekday(endState.value)}")
    }
    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // today is captured when the Row composes, so a chip tapped after midnight without a
        // recomposition still uses the earlier date.
        val today = LocalDate.now()
        // Both ends count, so plusDays(6) covers seven dates, e.g. the 1st to the 7th, and
        // plusDays(15) below covers 16.
        AssistChip(
            onClick = { startState.value = today; endState.value = today.plusDays(6) },
            label = { Text("7 days") }
        )
        AssistChip(
            onClick = { startState.value = today; endState.value = today.plusDays(15) },
            label = { Text("16 days") }
        )
        // nextOrSame keeps today if it is Saturday, giving today and tomorrow; on Sunday the 9th
        // it picks Saturday the 15th, so the range is the 15th–16th.
        AssistChip(
            onClick = {
                val sat = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY))
                startState.value = sat
                endState.value = sat.plusDays(1)
            },
            label = { Text("Weekend") }
        )
    }
}
