package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/** The frame to preview: the photo itself, or a video's frame at time zero (null if it can't be read). */
internal fun Context.pickerFrame(video: Boolean, u: Uri): Bitmap? =
    if (!video) loadPhoto(u)
    else runCatching {
        // release runs even when reading fails, and its own errors are swallowed; any failure
        // yields null.
        MediaMetadataRetriever().let { r -> try { r.setDataSource(this, u); r.getFrameAtTime(0L) } finally { runCatching { r.release() } } }
    }.getOrNull()
