/*
 * Starts a background rename of a group in the caller's scope and reports the outcome through msg.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun renameGroup(scope: CoroutineScope, group: Group, name: MutableState<String>, msg: MutableState<String?>) {
    scope.launch {
        // Only the trimmed text is sent and name.value is left as typed, so "  Team  " is sent as
        // "Team". An all-blank input is still sent as an empty name.
        runCatching { Api.renameGroup(group.id, name.value.trim()) }.onSuccess {
            msg.value = L("已改名", "Renamed")
        }.onFailure { msg.value = it.message }
    }
}
