/*
 * Draws the location sharing help paragraph with one HelpText call, inside a group that can be
 * skipped and that gets trace events while tracing is active. Its trace label names lambda-7, and
 * ComposableSingletonsHelpScreenKt13 passes a lambda_7 to HelpCard.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.Composer
import com.rentetor.tracker.util.L

internal object ComposableSingletonsHelpScreenKt12 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        var c = changed
        // Skips only when changed has bit 0 clear, bit 1 set and the composer is skipping. Changed
        // 2 gives 2 and 3 = 2, so it may skip; changed 0 or 3 gives 0 or 3, so it always draws.
        if (c and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(2013648542, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-7.<anonymous> (HelpScreen.kt:86)")
            }
            // The text says that turning sharing off stops only the upload, and that talking and
            // the user's own recording keep working.
            HelpText(
                text = L("进入频道后默认共享位置，退出频道即停止。可以在「设置」里关掉「同频道共享位置」或「后台继续共享位置」：关掉只停止上传，对讲和自己的滑雪记录照常。", "Location is shared while you're in a channel and stops when you leave. You can turn off sharing or background sharing in Settings; that only stops uploading — talking and your own recording keep working."),
                composer = composer,
                changed = 0,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
