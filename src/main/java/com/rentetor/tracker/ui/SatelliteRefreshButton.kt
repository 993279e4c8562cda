/*
 * Draws a white refresh icon button, callable only within a RowScope, that asks GnssMonitor to
 * inject assistance data and then bumps a counter owned by the caller. Because tick is a
 * MutableIntState, any composition that reads it recomposes after each tap.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.util.L

internal class SatelliteRefreshButton(
    private val context: Context,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = {
            GnssMonitor.injectAssist(context)
            tick.intValue += 1
        }) {
            Icon(Icons.Default.Refresh, contentDescription = L("刷新星历", "Refresh ephemeris"), tint = Color.White)
        }
    }
}
