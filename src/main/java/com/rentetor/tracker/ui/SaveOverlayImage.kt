/*
 * Renders the overlay art from the current stats toggle and backing value, saves it, and returns
 * saveImage's nullable message.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun Context.saveOverlayImage(d: DiaryData, tr: OverlayTrack,
    showStatsL: MutableState<Boolean>, backingL: MutableFloatState): String? =
    saveImage(OverlayArt.render(d, tr, 1080, showStatsL.value, backingL.floatValue), true)
