package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Badge content: counts above 99 are shown as "99+". */
@Composable
internal fun RowScope.RoundIconBadge(badge: Int) {
    // For example, 150 shows "99+" and 99 shows "99"; zero and negatives print unchanged.
    Text(if (badge > 99) "99+" else badge.toString())
}
