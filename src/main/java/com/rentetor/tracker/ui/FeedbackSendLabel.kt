/*
 * Shows the send button's text, switching to the sending wording while busy is true.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L

@Composable
internal fun RowScope.FeedbackSendLabel(busy: MutableState<Boolean>) {
    Text(L(if (busy.value) "发送中…" else "发送", if (busy.value) "Sending…" else "Send"))
}
