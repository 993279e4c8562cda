/*
 * Holds a context and a picked Uri so loadPickedBitmap can run later by suspending.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal class PickedBitmapLoader(
    private val ctx: Context,
    private val uri: Uri,
) {
    suspend fun load(): Bitmap = loadPickedBitmap(ctx, uri)
}
