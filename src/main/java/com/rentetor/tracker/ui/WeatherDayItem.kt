/*
 * Renders items[index] through DayCard with the result's points; index must be within items.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WeatherDayItem(items: List<WxDay>, result: WxResult, index: Int) {
    val d = items[index]
    DayCard(d, result.points)
}
