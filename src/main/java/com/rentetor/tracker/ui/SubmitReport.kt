/*
 * Sends a report built from the target's user, kind and id, the chosen reason and the trimmed
 * note. On success, doneState gets the returned message, or a built-in thank-you text when it is
 * null. On failure, errState gets the exception message.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.account.Api
import com.rentetor.tracker.util.L

suspend fun submitReport(
    target: SafetyTarget,
    reasonState: MutableState<String>,
    noteState: MutableState<String>,
    doneState: MutableState<String?>,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        Api.report(
            target.userId,
            target.kind,
            target.targetId,
            reasonState.value,
            noteState.value.trim(),
        )
    }.onSuccess { msg ->
        doneState.value = msg ?: L("收到啦，我们会在 24 小时内处理，谢谢你 🙏", "Got it. We’ll review it within 24 hours. Thank you 🙏")
    }.onFailure { err ->
        errState.value = err.message
    }
    // Runs after either outcome, which re-enables the dialog's buttons.
    busyState.value = false
}
