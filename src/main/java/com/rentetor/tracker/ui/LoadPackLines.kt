package com.rentetor.tracker.ui

import android.content.Context
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackOverlay
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.data.lines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The offline pack's piste/lift lines for [overlay], or null when it has no pack or lines file. */
suspend fun loadPackLines(overlay: PackOverlay, ctx: Context): PackLines? = withContext(Dispatchers.IO) {
    overlay.slug?.let { PackStore.lines(ctx, it) }
}
