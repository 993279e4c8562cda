/*
 * Saves the tall poster and then the square poster for the date, then sets one message: a combined
 * text if both return non-null, otherwise whichever returned string exists, else a failure text.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L
import java.time.LocalDate

// Export both formats: 9:16 and 1:1.
internal suspend fun savePosters(ctx: Context, date: LocalDate, msg: MutableState<String?>) {
    val a = DiaryShare.savePoster(ctx, date, DiaryShare.Ratio.TALL)
    val b = DiaryShare.savePoster(ctx, date, DiaryShare.Ratio.SQUARE)
    msg.value = when {
        a != null && b != null -> L("已存到 相册/Pictures/Snowprint（9:16 + 1:1 两版）", "Saved to Pictures/Snowprint (9:16 + 1:1)")
        a != null -> a
        b != null -> b
        else -> L("生成失败", "Failed")
    }
}
