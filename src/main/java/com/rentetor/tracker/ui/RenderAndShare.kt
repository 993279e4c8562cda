package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L
import java.time.LocalDate

// Render the 9:16 poster, then share the image together with the caption.
internal suspend fun renderAndShare(ctx: Context, date: LocalDate, caption: MutableState<String>, msg: MutableState<String?>) {
    val bmp = DiaryShare.render(ctx, date, DiaryShare.Ratio.TALL)
    // A null bitmap means rendering failed; the caption is read only at share time.
    if (bmp != null) share(ctx, listOf(bmp), caption.value) else msg.value = L("生成失败", "Failed")
}
