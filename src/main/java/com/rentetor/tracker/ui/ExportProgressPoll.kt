/*
 * Reports export progress about every 300 ms while the continuation stays active, and stops once
 * it resumes or is cancelled.
 */
package com.rentetor.tracker.ui

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

internal suspend fun pollExportProgress(
    cont: CancellableContinuation<File>,
    transformer: Transformer,
    holder: ProgressHolder,
    progress: (Float) -> Unit,
) {
    while (cont.isActive) {
        val st = transformer.getProgress(holder)
        // holder.progress is a percentage, so it is scaled to the range 0..1.
        if (st == Transformer.PROGRESS_STATE_AVAILABLE) progress(holder.progress / 100f)
        delay(300)
    }
}
