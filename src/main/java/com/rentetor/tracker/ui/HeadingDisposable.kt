/*
 * Unregisters the heading listener when its Compose effect is disposed; nothing happens without a
 * sensor manager.
 */
package com.rentetor.tracker.ui

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class HeadingDisposable(
    private val sm: SensorManager?,
    private val listener: HeadingListener,
) : DisposableEffectResult {
    override fun dispose() { sm?.unregisterListener(listener) }
}
