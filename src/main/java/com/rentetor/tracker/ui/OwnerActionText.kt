/*
 * Supplies the label for the group's destructive action, picked by whether the viewer owns the
 * group and drawn in the theme's error colour.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rentetor.tracker.util.L

/** 群主：解散；普通成员：退出。 */
@Composable
fun RowScope.OwnerActionText(isOwner: Boolean) {
    // Owners see the delete wording and everyone else sees the leave wording. This only shows text
    // and performs no action.
    Text(
        if (isOwner) L("解散这个群（所有成员都会被移出）", "Delete this group (all members are removed)")
        else L("退出这个群（不再是群成员）", "Leave this group (you will no longer be a member)"),
        color = MaterialTheme.colorScheme.error,
    )
}
