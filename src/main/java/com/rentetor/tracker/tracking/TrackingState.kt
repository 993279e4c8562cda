/*
 * Shares live tracking state: code in this module writes through the internal flow, and everyone
 * else reads `live`.
 */
package com.rentetor.tracker.tracking

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TrackingState {
    internal val mutable = MutableStateFlow(LiveState())
    val live: StateFlow<LiveState> = mutable
}
