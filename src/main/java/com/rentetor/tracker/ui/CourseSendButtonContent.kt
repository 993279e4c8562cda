/*
 * Fills the send button's row with a white spinner while the shared sending flag is true, and with
 * the localized send label otherwise. Whoever owns the MutableState sets and clears the flag; this
 * code only reads it.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.util.L

internal class CourseSendButtonContent(
    private val sending: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        if (sending.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else { Text(L("发送给学员", "Send to students")) }
    }
}
