/*
 * Shows the report dialog's Cancel button only while doneState holds no result, and disables it
 * while busy is true, so Cancel cannot be used while a submission is running.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rentetor.tracker.util.L

internal class ReportDialogDismiss(
    private val onDismiss: () -> Unit,
    private val doneState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (doneState.value == null) {
            TextButton(onClick = onDismiss, enabled = !busyState.value) { Text(L("取消", "Cancel")) }
        }
    }
}
