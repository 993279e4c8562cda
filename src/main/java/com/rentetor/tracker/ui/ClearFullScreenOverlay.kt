package com.rentetor.tracker.ui

import androidx.compose.runtime.DisposableEffectResult

/** `onDispose` helper that clears the global [FullScreenOverlay] slot. */
class ClearFullScreenOverlay : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the overlay does not stay shown.
     */
    override fun dispose() {
        FullScreenOverlay.content.value = null
    }
}
