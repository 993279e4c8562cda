package com.rentetor.tracker

import kotlinx.coroutines.flow.MutableStateFlow

/** Target waiting to be opened; null when there is none. */
object PendingOpen {
    /**
     * Only the latest target is kept; setting an equal value again emits nothing.
     */
    val target = MutableStateFlow<String?>(null)
}
