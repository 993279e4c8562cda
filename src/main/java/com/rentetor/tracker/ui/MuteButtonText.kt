/*
 * Draws the mute toggle's label, choosing its text and color from a single flag.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.util.L

internal class MuteButtonText(private val now: Boolean) {
    @Composable
    operator fun invoke(TextButton: RowScope) {
        // Both L arguments follow now: true gives the Unmute pair, false gives the Mute pair.
        val text = L(if (now) "\u89e3\u9664" else "\u7981\u8a00", if (now) "Unmute" else "Mute")
        val fontSize = 12.sp
        val color: Color
        // true pairs with the primary color and false with the error color; the font size stays 12
        // sp either way.
        if (now) {
            val primary = MaterialTheme.colorScheme.primary
            color = primary
        } else {
            val error = MaterialTheme.colorScheme.error
            color = error
        }
        Text(text, color = color, fontSize = fontSize)
    }
}
