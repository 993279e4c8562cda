package com.rentetor.tracker.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Restores the previous status bar appearance when the effect leaves composition. */
internal class StatusBarRestore(
    private val prev: Boolean?,
    private val ctrl: WindowInsetsControllerCompat
) : DisposableEffectResult {
    override fun dispose() {
        // A null prev leaves the controller untouched, so nothing is reset when no earlier
        // appearance was recorded.
        prev?.let { ctrl.isAppearanceLightStatusBars = it }
    }
}
