/*
 * Cleanup result for a DisposableEffect. On dispose it detaches the lifecycle observer and then
 * pauses the barcode view, skipping the pause when no view was given.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.journeyapps.barcodescanner.DecoratedBarcodeView

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: DecoratedBarcodeView?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view?.pause()
    }
}
