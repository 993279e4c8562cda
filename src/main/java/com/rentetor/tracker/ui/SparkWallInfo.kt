/*
 * Sets the produced state to the first part of Api.userInfo's result for peer.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.ProduceStateScope

import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.User

private suspend fun ProduceStateScope<User?>.loadSparkWallInfo(peer: String) {
    // If the call throws, the state becomes null.
    value = runCatching { Api.userInfo(peer).first }.getOrNull()
}
