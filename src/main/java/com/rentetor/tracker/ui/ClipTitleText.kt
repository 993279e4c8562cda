/*
 * Renders one clip's single-line title: a prefix chosen by the play state, the name and the length
 * in whole seconds.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.group.VoiceClip

internal class ClipTitleText(
    private val playing: Boolean,
    private val clip: VoiceClip,
) {
    @Composable
    operator fun invoke() {
        // Integer seconds with a floor of 1: 2500 ms shows 2, and 400 ms shows 1 rather than 0.
        Text(
            (if (playing) "\ud83d\udd0a " else "\u25b6 ") + clip.name + " " + Math.max(1, clip.ms / 1000) + "\u2033",
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            maxLines = 1,
        )
    }
}
