/*
 * Creates a group from the trimmed entered name and reports the outcome through shared Compose
 * state.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api

internal suspend fun createGroupFromName(
    gname: MutableState<String>,
    creating: MutableState<Boolean>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
    // Both outcomes clear creating; only success bumps reload, and failure stores the exception
    // message.
    runCatching { Api.createGroup(gname.value.trim()) }
        .onSuccess { creating.value = false; reload.intValue += 1 }
        .onFailure { err.value = it.message; creating.value = false }
}
