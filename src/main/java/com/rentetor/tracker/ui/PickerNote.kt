package com.rentetor.tracker.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.rentetor.tracker.util.L

/** Say plainly whether the clip was shot during the tracked day, so the user knows how the dot will move. */
internal fun Context.pickerNote(u: Uri, tr: OverlayTrack): String {
    // An unreadable clip or unknown start time gives null, which counts as not shot that day.
    val start = runCatching {
        MediaMetadataRetriever().let { r -> try { r.setDataSource(this, u); videoStartMs(r) } finally { runCatching { r.release() } } }
    }.getOrNull()
    // Allow a minute of slack before the track starts.
    val anchored = start != null && start >= tr.t0 - 60_000L && start <= tr.t1
    // Both bounds are inclusive: a start 30 s before tr.t0 or exactly at tr.t1 is anchored; 90 s
    // before is not.
    return if (anchored) L("✓ 这段视频是当天拍的：亮点会停在你拍摄时所在的位置",
                           "✓ Shot that day: the dot follows where you were while filming")
    else L("这段视频不是当天拍的：轨迹会在视频时长内从头画到尾",
           "Not shot that day: the whole track is drawn over the video's length")
}
