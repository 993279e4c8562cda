package com.rentetor.tracker.tracking

import com.rentetor.tracker.beta.Diag
import kotlinx.coroutines.delay

/**
 * Checks twice, a minute apart, and while the service runs without a fix
 * re-injects assist data and re-requests GPS.
 */
internal class NoFixWatchdog(private val service: TrackingService) {
    suspend operator fun invoke() {
        for (k in 0 until 2) {
            // Checks run at 60 s and 120 s, matching the logged seconds.
            delay(60_000)
            // Still running AND no valid fix yet.
            if (!service.running || TrackingState.live.value.hasFix) continue
            // Failures of the injection are ignored.
            runCatching { GnssMonitor.injectAssist(service) }
            // Runs even when injection threw, since runCatching swallows that failure.
            service.setRate(true)
            Diag.log("still no fix after ${(k + 1) * 60}s: re-request gps + inject")
        }
    }
}
