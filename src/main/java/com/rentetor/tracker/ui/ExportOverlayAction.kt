/*
 * Finishes a confirmed export and leaves a message for the user. A video is rendered from the
 * picked clip, with progress written into shared state. A photo overlay is built on a background
 * dispatcher. The Compose state holders are passed in, and the busy flag is cleared last, so the
 * UI stays busy until the output and message are set.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run the chosen render for the confirmed export, then clear the busy flag. */
internal suspend fun Context.exportOverlayAction(video: Boolean, d: DiaryData, tr: OverlayTrack,
        place: Place?, b: Bitmap, showStatsL: MutableState<Boolean>, backingL: MutableFloatState,
        msgL: MutableState<String?>, uriL: MutableState<Uri?>, progL: MutableFloatState,
        outL: MutableState<File?>, busyL: MutableState<Boolean>) {
    if (video) {
        val u = uriL.value!!
        // Each progress value from the render is written straight into the state the UI observes.
        val out = exportVideo(u, d, tr, place, showStatsL.value, backingL.floatValue) { p -> progL.floatValue = p }
        outL.value = out
        // A null file means the render produced nothing, so a retry message replaces the gallery
        // save.
        msgL.value = if (out != null) DiaryVideoMaker.saveToGallery(this, out)
                     else L("视频生成失败，请换一段视频再试",
                            "Could not make the video; please try another clip")
    } else {
        msgL.value = withContext(Dispatchers.Default) { buildOverlayPhoto(b, place, d, tr, this@exportOverlayAction, showStatsL.value, backingL.floatValue) }
    }
    busyL.value = false
}
