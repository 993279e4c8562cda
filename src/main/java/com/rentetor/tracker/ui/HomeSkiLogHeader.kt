/*
 * Shows a ski log section header in a lazy list, adding the day count only when it is above zero.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentetor.tracker.util.L

@Composable
internal fun LazyItemScope.HomeSkiLogHeader(totalDays: Int) {
    SheetSection(
        L("滑雪记录", "Ski log"),
        trailing = if (totalDays > 0) L("$totalDays 天", "$totalDays d") else null,
    )
}
