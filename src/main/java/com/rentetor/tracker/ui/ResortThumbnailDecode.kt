/*
 * Decodes an image file at one-sixteenth width and height for use as a thumbnail, returning null
 * when decoding fails.
 */
package com.rentetor.tracker.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun decodeThumbnail(path: String): ImageBitmap? {
    val opts = BitmapFactory.Options().apply { inSampleSize = 16 }
    return BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
}
