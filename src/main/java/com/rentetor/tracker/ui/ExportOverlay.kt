/*
 * Draws the track overlay onto export frames. Each frame's presentation time is mapped to a track
 * time, and OverlayArt re-renders at most once per 100 ms bucket.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.media3.effect.BitmapOverlay
import androidx.media3.common.OverlaySettings

internal class ExportOverlay(
    private val sync: Boolean,
    private val startMs: Long,
    private val tr: OverlayTrack,
    private val durMs: Long,
    private val d: DiaryData,
    private val ow: Int,
    private val showStats: Boolean,
    private val backing: Float,
    private val settings: OverlaySettings,
) : BitmapOverlay() {

    /** Bitmap cache, keyed by 100 ms bucket of presentation time. */
    var key: Long = Long.MIN_VALUE
    var cache: Bitmap? = null

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Cap effective redraw rate at 10 Hz; re-uses the cached bitmap
        // for the export frames in between.
        val bucket = presentationTimeUs / 100_000L
        // For example, 250_000 µs and 299_999 µs both fall in bucket 2, so the second frame reuses
        // the cached bitmap.
        if (bucket != key || cache == null) {
            key = bucket
            val ms = if (sync) {
                startMs + presentationTimeUs / 1000L
            } else {
                // Without sync, export progress is spread over the track span. For example,
                // presentationTimeUs 5_000_000 with durMs 10_000 gives prog 0.5, the middle of
                // t0..t1, and maxOf keeps a zero duration from dividing by zero.
                val prog = presentationTimeUs.toDouble() / 1000.0 / maxOf(1L, durMs)
                tr.t0 + ((tr.t1 - tr.t0) * prog).toLong()
            }
            cache = OverlayArt.render(d, tr, ow, showStats, backing, ms, ms)
        }
        return cache!!
    }

    override fun getOverlaySettings(presentationTimeUs: Long) = settings
}
