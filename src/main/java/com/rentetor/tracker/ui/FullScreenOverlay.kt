package com.rentetor.tracker.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Fullscreen host: holds the composable to show in place of the regular UI; null when none.
object FullScreenOverlay {
    /**
     * Held in Compose state so readers recompose when it is set or cleared.
     */
    val content: MutableState<(@Composable () -> Unit)?> = mutableStateOf<(@Composable () -> Unit)?>(null)
}
