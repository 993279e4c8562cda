/*
 * Renders a text button that runs the caller's dismiss callback and is disabled whenever the
 * shared busy flag is true.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L

@Composable
fun ForgotPasswordDismissButton(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    TextButton(
        onClick = onDismiss,
        content = { Text(L("返回登录", "Back to sign in")) },
        enabled = !busy.value,
    )
}
