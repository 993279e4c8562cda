package com.rentetor.tracker.tracking

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.beta.Diag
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

/** One check-in with the server for the signed-in account; failures are only logged. */
internal suspend fun sessionPingTask() {
    if (Api.me.value == null) return
    runCatching { Api.refreshMe() }.onFailure { Diag.log("session ping: ${it.message}") }
}
