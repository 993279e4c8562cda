/*
 * Shows the feedback send button, which sets busy, clears err and launches sendFeedback in the
 * given scope; sendFeedback later clears busy and calls onDismiss only on success.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FeedbackSendButton(
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    image: MutableState<Bitmap?>,
) {
    // Remembered with scope and onDismiss as keys, so the click handler is rebuilt only when one
    // of those changes.
    val onSend: () -> Unit = remember(scope, onDismiss) {
        {
            // Setting busy before launching disables the button at once, so a second send cannot
            // start while the first runs.
            busy.value = true
            err.value = null
            scope.launch { sendFeedback(text, image, onDismiss, err, busy) }
        }
    }
    // Enabled only for non-blank text and while no send is in progress.
    TextButton(onSend, enabled = text.value.isNotBlank() && !busy.value) {
        FeedbackSendLabel(busy)
    }
}
