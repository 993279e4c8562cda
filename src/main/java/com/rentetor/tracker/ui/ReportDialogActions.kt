/*
 * Renders the report dialog's confirm button and starts submission. Once doneState holds a result
 * message, the button becomes OK and calls onDismiss. Before that, Submit is enabled only while a
 * reason is chosen and no request runs. A click marks busy and clears the old error before
 * launching submitReport in the given scope, and submitReport resets busy when it finishes.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rentetor.tracker.util.L

import kotlinx.coroutines.launch

private fun submitReportClick(
    scope: kotlinx.coroutines.CoroutineScope,
    busyState: MutableState<Boolean>,
    errState: MutableState<String?>,
    target: SafetyTarget,
    reasonState: MutableState<String>,
    noteState: MutableState<String>,
    doneState: MutableState<String?>,
) {
    // Set before launching, so recomposition disables Submit at once and a second tap cannot start
    // another request.
    busyState.value = true
    errState.value = null
    scope.launch {
        submitReport(target, reasonState, noteState, doneState, errState, busyState)
    }
}

internal class ReportDialogActions(
    private val onDismiss: () -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val target: SafetyTarget,
    private val doneState: MutableState<String?>,
    private val reasonState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val noteState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        if (doneState.value != null) {
            TextButton(onClick = onDismiss) { Text(L("好", "OK")) }
        } else {
            // An empty reason, or busy being true, keeps the button disabled.
            val canSubmit = reasonState.value.isNotEmpty() && !busyState.value
            TextButton(
                onClick = { submitReportClick(scope, busyState, errState, target, reasonState, noteState, doneState) },
                enabled = canSubmit,
            ) { Text(L("提交", "Submit")) }
        }
    }
}
