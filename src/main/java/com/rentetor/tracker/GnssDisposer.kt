/*
 * Compose effect cleanup that stops GNSS monitoring for the captured context once the effect is
 * disposed.
 */
package com.rentetor.tracker

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.rentetor.tracker.tracking.GnssMonitor

class GnssDisposer(private val gnssCtx: Context) : DisposableEffectResult {
    override fun dispose() {
        GnssMonitor.unwatch(gnssCtx)
    }
}
