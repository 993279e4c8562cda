/*
 * Gesture handler run inside a clip item's pointerInput block, sending touches either to the
 * shared clip-menu state or to the group service.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.VoiceClip

// Long press opens the clip menu (only for reportable clips), tap replays the clip.
internal suspend fun PointerInputScope.detectClipTaps(canReport: Boolean, clip: VoiceClip, clipMenu: MutableState<VoiceClip?>) {
    // Suspends until the pointer coroutine is cancelled; when GroupService.instance is null, a tap
    // does nothing.
    detectTapGestures(
        onLongPress = {
            if (canReport) setClipMenu(clipMenu, clip)
        },
        onTap = {
            GroupService.instance?.replay(clip)
        },
    )
}
