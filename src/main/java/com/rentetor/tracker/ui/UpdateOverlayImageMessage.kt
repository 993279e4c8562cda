package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save the overlay image off the main thread and show the resulting message. */
internal suspend fun Context.updateOverlayImageMessage(d: DiaryData, tr: OverlayTrack,
    showStatsL: MutableState<Boolean>, backingL: MutableFloatState, msgL: MutableState<String?>) {
    // Rendering and saving run on Dispatchers.Default; msgL is set after resuming on the caller's
    // context.
    msgL.value = withContext(Dispatchers.Default) { saveOverlayImage(d, tr, showStatsL, backingL) }
}
