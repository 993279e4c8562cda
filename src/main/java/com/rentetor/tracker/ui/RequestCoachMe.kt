package com.rentetor.tracker.ui

import com.rentetor.tracker.account.Api

/**
 * Calls Api.coachMe and discards both its result and any exception it throws.
 */
internal suspend fun requestCoachMe() {
    runCatching { Api.coachMe() }
}
