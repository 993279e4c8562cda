/*
 * Passes the entered code to Beta.activate, puts any failure message into msg, and clears busy
 * whether or not it failed.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import com.rentetor.tracker.beta.Beta

internal suspend fun activateBeta(
    code: MutableState<String>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { Beta.activate(code.value) }
        .onFailure { msg.value = it.message }
    busy.value = false
}
