/*
 * Shows a label offering to block the given target as well, choosing Chinese or English text
 * through L and tinting it with the theme's error color.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.rentetor.tracker.util.L

@Composable
fun RowScope.ReportDialogAlsoBlockText(target: SafetyTarget) {
    Text(
        text = L("同时拉黑 ${target.name}", "Also block ${target.name}"),
        color = MaterialTheme.colorScheme.error
    )
}
