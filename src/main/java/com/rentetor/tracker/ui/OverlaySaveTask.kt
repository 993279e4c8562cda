/*
 * Bakes the card into a full-resolution copy of the photo and saves it, reusing the preview's
 * fractional place so the card lands where it was shown, and returns the String from saveImage.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/** Bakes the card at the chosen rect into a NEW image and saves it. */
internal class OverlaySaveTask(
    private val b: Bitmap,
    private val place: Place,
    private val d: DiaryData,
    private val tr: OverlayTrack,
    private val ctx: Context,
    private val showStats: MutableState<Boolean>,
    private val backing: MutableFloatState,
) {
    @Suppress("LocalVariableName", "ParameterName")
    suspend operator fun invoke(scope: CoroutineScope): String {
        // A mutable copy is needed because Canvas draws only into mutable bitmaps, and b itself
        // stays unchanged.
        val out = b.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = android.graphics.Canvas(out)
        // Example: width 0.4 on a 4000-pixel-wide photo renders art 1600 pixels wide.
        val outCw = (place.width * out.width).roundToInt()
        val art = OverlayArt.render(
            d, tr, outCw, showStats.value,
            backing.floatValue,
        )
        // Draw at the placed position in bitmap coordinates.
        canvas.drawBitmap(art, place.left * out.width, place.top * out.height, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
        return ctx.saveImage(out, false)
    }
}
