package com.rentetor.tracker.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.util.L

/** Runs the offline pack download and writes progress and result into the
 *  caller's state holders. */
internal suspend fun downloadResortPack(
    ctx: Context,
    slug: String,
    packProgress: MutableState<Float>,
    packBusy: MutableState<Boolean>,
    packReady: MutableState<Boolean>,
    packErr: MutableState<String?>,
) {
    val ok = PackStore.download(ctx, slug) { packProgress.value = it }
    // Busy clears whatever the result; packProgress keeps its last value, so a failed run labels
    // the button "Continue".
    packBusy.value = false
    packReady.value = ok
    if (!ok) packErr.value =
        L("下载没完成，已下的部分保留，点按钮继续", "Download incomplete — tap again to continue")
}
