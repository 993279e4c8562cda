/*
 * Requests a fresh code from Api.qrReset and writes the result into caller-owned state: on success
 * the new code goes into q with a confirmation in msg, and on failure the exception's message,
 * possibly null, goes into msg.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.QrCode
import com.rentetor.tracker.util.L

/** 换一个新的二维码。 */
internal suspend fun resetMyQr(
    q: MutableState<QrCode?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { Api.qrReset() }
        .onSuccess {
            q.value = it
            msg.value = L(
                "已换成新的二维码",
                "New QR code ready"
            )
        }
        .onFailure { msg.value = it.message }
    // busy is cleared after either outcome, so callers set it to true before launching this.
    busy.value = false
}
