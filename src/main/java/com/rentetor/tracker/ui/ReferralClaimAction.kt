/*
 * Runs as a suspend function of a CoroutineScope: submits code.value to Api.claimReferral, reports
 * the returned inviter or the error message through msg, and reloads info and err after a
 * successful claim. busy is cleared at the end in both cases.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.ReferralInfo
import com.rentetor.tracker.util.L

import kotlinx.coroutines.CoroutineScope

// Claims the entered invite code, then reloads the referral info on success.
internal class ReferralClaimAction(
    private val code: MutableState<String>,
    private val msg: MutableState<String?>,
    private val info: MutableState<ReferralInfo?>,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failing claim becomes onFailure instead of propagating. If its message is null, msg
        // becomes null.
        runCatching { Api.claimReferral(code.value) }
            .onSuccess { s ->
                msg.value = L(
                    "已填写：" + s + " 邀请了你，你们已经是雪迹好友啦 🎉",
                    "Done: invited by " + s + " — you’re now friends 🎉"
                )
                // Runs only after a successful claim, so the card's data is refreshed once the new
                // friendship exists.
                loadReferral(info, err)
            }
            .onFailure { msg.value = it.message }
        // Reached after a rejected claim as well as an accepted one, so busy does not stay true.
        busy.value = false
    }
}
