/*
 * Shows a group row's destructive action label in the error colour: "Delete" for owners and
 * "Leave" for others, each with its localized text.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rentetor.tracker.util.L

@Composable
internal fun RowScope.GroupActionLabel(owner: Boolean) {
    Text(
        L(if (owner) "解散" else "退出", if (owner) "Delete" else "Leave"),
        color = MaterialTheme.colorScheme.error,
    )
}
