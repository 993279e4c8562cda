/*
 * Blocks the target's user through Api, calling onBlocked on success or putting the exception
 * message into errState on failure.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.account.Api

internal suspend fun reportDialogBlock(
    target: SafetyTarget,
    onBlocked: () -> Unit,
    errState: MutableState<String?>,
) {
    runCatching { Api.block(target.userId) }
        .onSuccess { onBlocked() }
        .onFailure { errState.value = it.message }
}
