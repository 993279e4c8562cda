package com.rentetor.tracker.tracking

import com.rentetor.tracker.SkiApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * First ping fires only after a full interval, not at start.
 */
internal suspend fun sessionPingLoop() { // checks in every 10 min
    delay(10 * 60_000L)
    while (true) {
        // Launched, not awaited, so a slow ping doesn't delay the next tick.
        SkiApp.scope.launch { sessionPingTask() }
        delay(10 * 60_000L)
    }
}
