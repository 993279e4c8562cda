/*
 * Sends a password reset with the current name, code and new password, then calls the logged-in
 * callback or stores the failure message.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api

internal class ForgotPasswordSubmit(
    private val name: MutableState<String>,
    private val code: MutableState<String>,
    private val pw: MutableState<String>,
    private val onLoggedIn: () -> Unit,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun submit() {
        runCatching {
            Api.passwordReset(name.value, code.value, pw.value)
        }.onSuccess {
            onLoggedIn()
        }.onFailure {
            err.value = it.message
        }
        // Runs after either outcome, so the busy flag is cleared even when the reset request
        // throws.
        busy.value = false
    }
}
