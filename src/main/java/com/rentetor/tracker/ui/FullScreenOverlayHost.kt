package com.rentetor.tracker.ui

import androidx.compose.runtime.Composable

/** Draws [FullScreenOverlay]'s content, when set, above everything AppNav shows. */
@Composable
fun FullScreenOverlayHost() {
    FullScreenOverlay.content.value?.invoke()
}
