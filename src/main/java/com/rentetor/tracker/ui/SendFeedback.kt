/*
 * Sends the trimmed feedback text and the optional screenshot through Beta.feedback, then
 * dismisses on success or stores the error message.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.beta.Beta

internal suspend fun sendFeedback(
    text: MutableState<String>,
    image: MutableState<Bitmap?>,
    onDismiss: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { Beta.feedback(text.value.trim(), image.value) }
        .onSuccess { onDismiss() }
        .onFailure { err.value = it.message }
    // Runs after either outcome, so the send button is enabled again when the dialog stays open.
    busy.value = false
}
