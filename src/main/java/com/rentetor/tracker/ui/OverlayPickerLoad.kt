package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the background for a picked photo or video; for a video also sets the sync note. */
internal suspend fun loadPickedMedia(
    video: Boolean,
    ctx: Context,
    u: Uri,
    bgState: MutableState<Bitmap?>,
    tr: OverlayTrack,
    syncNoteState: MutableState<String?>,
) {
    // Decoding runs on the IO dispatcher; the state is assigned back on the caller's context.
    val bg = withContext(Dispatchers.IO) { ctx.pickerFrame(video, u) }
    bgState.value = bg
    // Only videos get a sync note, read after the background is already shown.
    if (video) syncNoteState.value = withContext(Dispatchers.IO) { ctx.pickerNote(u, tr) }
}
