/*
 * Blocks the target's user through Api; on success it dismisses first and then calls onBlocked,
 * while a failure stores the exception message in errState.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.account.Api

suspend fun blockConfirmDialogBlock(
    target: SafetyTarget,
    onDismiss: () -> Unit,
    onBlocked: () -> Unit,
    errState: MutableState<String?>,
) {
    runCatching { Api.block(target.userId) }
        .onSuccess {
            onDismiss()
            onBlocked()
        }.onFailure { err ->
            errState.value = err.message
        }
}
