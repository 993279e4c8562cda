/*
 * Renders one error-coloured text label inside a Row, and the constructor flag picks which of two
 * wording pairs is passed to L.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.rentetor.tracker.util.L

class GroupManageDialogActionText(private val isOwner: Boolean) {
    @Composable operator fun RowScope.invoke() {
        Text(L(if (isOwner) "解散" else "退出", if (isOwner) "Delete" else "Leave"), color = MaterialTheme.colorScheme.error)
    }
}
