package com.rentetor.tracker.ui

import androidx.media3.transformer.Transformer

/** Cancels the running export when its continuation is cancelled. */
class ExportCancelHandler(private val transformer: Transformer) : (Throwable?) -> Unit {
    /**
     * Called when the awaiting continuation is cancelled; stops the transformer.
     */
    override fun invoke(e: Throwable?) { transformer.cancel() }
}
