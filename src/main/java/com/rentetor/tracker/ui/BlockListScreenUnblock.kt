/*
 * Unblocks a user through Api and, on success, removes that user from the shown list; on failure
 * the exception message goes to errState.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.User

suspend fun blockListScreenUnblock(
    user: User,
    usersState: MutableState<List<User>?>,
    errState: MutableState<String?>,
) {
    runCatching { Api.unblock(user.id) }
        .onSuccess {
            val current = usersState.value
            val updated =
                current?.filterTo(mutableListOf()) { it.id != user.id }
            usersState.value = updated
        }.onFailure { err ->
            errState.value = err.message
        }
}
