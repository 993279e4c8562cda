/*
 * Composes one row of the recent-clips list: it reads the clip at the given index from ui.recent,
 * works out whether that clip is playing and may be reported, and wraps its title in a bordered
 * surface whose gestures go through detectClipTaps.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.group.VoiceClip

internal class ClipItemContent(
    private val ui: GroupUi,
    private val clipMenu: MutableState<VoiceClip?>,
) {
    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {
        // index must be within ui.recent, or the lookup throws.
        val clip = ui.recent[index]
        // Playing is decided by comparing ids, not clip objects.
        val playing = ui.playingClip == clip.id
        // Clips without a sender, sent by a group ("g_") or by the current user can't be reported
        val canReport = !clip.from.isBlank() && !clip.from.startsWith("g_") && clip.from != Api.me.value?.id
        val shape = RoundedCornerShape(8.dp)
        val colorScheme = MaterialTheme.colorScheme
        val border = BorderStroke(1.dp, colorScheme.outline)
        val id = clip.id
        // The pointerInput is keyed on the id only, so the gesture block restarts when the id
        // changes, but for the same id it keeps the clip and canReport it started with.
        Surface(
            modifier = Modifier.pointerInput(id) { detectClipTaps(canReport, clip, clipMenu) },
            shape = shape,
            border = border,
        ) {
            ClipTitleText(playing, clip)()
        }
    }
}
