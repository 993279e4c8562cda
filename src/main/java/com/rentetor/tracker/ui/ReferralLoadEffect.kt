package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.account.ReferralInfo

import kotlinx.coroutines.CoroutineScope

// Loads the referral info when the screen is shown.
internal class ReferralLoadEffect(
    private val info: MutableState<ReferralInfo?>,
    private val err: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs in the caller's coroutine and hands info and err to loadReferral to fill.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadReferral(info, err)
    }
}
