/*
 * Draws the block button's label for a voice clip in the theme's error color, passing L two
 * strings that both end with the clip's name.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rentetor.tracker.group.VoiceClip
import com.rentetor.tracker.util.L

internal class BlockButtonText(private val clip: VoiceClip) {
    @Composable
    operator fun invoke(TextButton: RowScope) {
        Text(L("\u62c9\u9ed1 " + clip.name, "Block " + clip.name), color = MaterialTheme.colorScheme.error)
    }
}
