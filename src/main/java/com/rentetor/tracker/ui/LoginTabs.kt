/*
 * Renders two tabs that share one index state, with Create at index 1 and Sign in at index 0.
 * Clicking a tab writes its index and clears the shared error, and each label's color follows
 * whether its tab is selected.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L

@Composable
fun LoginTabs(tab: MutableIntState, error: MutableState<String?>) {
    // Create is placed first although its index is 1, so display order does not match index order.
    Tab(
        selected = tab.intValue == 1,
        onClick = {
            tab.intValue = 1
            error.value = null
        },
        text = {
            Text(
                L("注册", "Create"),
                color = if (tab.intValue == 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
    // Text color is driven by selection.
    Tab(
        selected = tab.intValue == 0,
        onClick = {
            tab.intValue = 0
            error.value = null
        },
        text = {
            Text(
                L("登录", "Sign in"),
                color = if (tab.intValue == 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
}
