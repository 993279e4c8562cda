/*
 * Builds the poster bitmap from q and me, then stores whatever saveQrImage returns for the name
 * "myqr" in msg. A null poster sets msg to null, and busy is reset at the end.
 */
package com.rentetor.tracker.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.rentetor.tracker.account.QrCode
import com.rentetor.tracker.account.User

/** 保存二维码图。 */
internal suspend fun saveMyQrImage(
    q: MutableState<QrCode?>,
    me: State<User?>,
    ctx: Context,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val bmp = poster(q, me)
    msg.value = bmp?.let { saveQrImage(ctx, it, "myqr") }
    busy.value = false
}
