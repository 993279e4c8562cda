/*
 * Asks Api to unblock a user and discards any thrown failure.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.account.Api

suspend fun unblockUser(userId: String) {
    runCatching { Api.unblock(userId) }
}
