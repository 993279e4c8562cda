/*
 * Loads the bitmap at uri through loadPickedBitmap into image; on failure image silently keeps its
 * previous value.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun loadPickedImage(ctx: Context, uri: Uri, image: MutableState<Bitmap?>) {
    runCatching { loadPickedBitmap(ctx, uri) }
        .onSuccess { image.value = it }
}
