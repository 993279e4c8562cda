/*
 * Builds a resend label from the shared wait count, showing the seconds left while it is positive.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.rentetor.tracker.util.L

@Composable
fun RowScope.ForgotPasswordResendLabel(wait: MutableIntState) {
    // A wait of zero or below selects the send-again prompt, so the countdown text never shows 0.
    val s = if (wait.intValue > 0) "${wait.intValue} 秒后可以重新发送" else "没收到？重新发送"
    val l = if (wait.intValue > 0) "Resend in ${wait.intValue}s" else "Didn't get it? Send again"
    Text(L(s, l))
}
