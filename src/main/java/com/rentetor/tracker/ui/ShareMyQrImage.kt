/*
 * Builds the poster bitmap and, when it is non-null, shares it with friendShareText for the
 * current code and a title. busy is reset at the end either way.
 */
package com.rentetor.tracker.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.rentetor.tracker.account.QrCode
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L

/** 把二维码图分享出去。 */
internal suspend fun shareMyQrImage(
    q: MutableState<QrCode?>,
    me: State<User?>,
    ctx: Context,
    busy: MutableState<Boolean>,
) {
    poster(q, me)?.let { bmp ->
        shareQrImage(ctx, bmp, friendShareText(q.value!!), L("分享我的二维码", "Share my QR code"))
    }
    busy.value = false
}
