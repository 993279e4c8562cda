/*
 * Hands a Transformer export's outcome to a suspended coroutine. Completion resumes it with the
 * output file, and an error resumes it with null instead of throwing.
 */
package com.rentetor.tracker.ui

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ExportListener(
    private val cont: CancellableContinuation<File?>,
    private val out: File,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // The isActive check skips resuming once the continuation was cancelled or already
        // resumed.
        if (cont.isActive) cont.resume(out)
    }
    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) { if (cont.isActive) cont.resume(null) }
}
