package com.rentetor.tracker.ui

import com.rentetor.tracker.account.Api

/**
 * Suspends while Api.logout runs, and any exception from it reaches the caller.
 */
internal suspend fun performLogout() {
    Api.logout()
}
