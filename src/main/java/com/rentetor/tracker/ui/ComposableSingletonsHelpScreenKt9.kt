/*
 * Draws the channel talk help as two HelpText paragraphs. The first explains how the volume key
 * and the earphone play button start and stop talking; the second covers the one-speaker rule, the
 * busy tone and the 60-second limit. Its trace label names lambda-4, and both paragraphs are
 * emitted in call order inside one skippable group that is traced when tracing is active.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.Composer
import com.rentetor.tracker.util.L

internal object ComposableSingletonsHelpScreenKt9 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        var c = changed
        if (c and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(758866525, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-4.<anonymous> (HelpScreen.kt:80)")
            }
            // Both paragraphs pass changed 0, and each gets its text by passing a Chinese string
            // and an English string to L.
            HelpText(
                text = L("音量键：按一下开始说话，再按一下结束（锁屏也能用）。耳机播放键同理。音量和对讲音量增强在「设置」里调。", "Volume key: press once to talk, press again to stop (works with the screen locked). The earphone play button works the same way. Volume and boost are in Settings."),
                composer = composer,
                changed = 0,
            )
            // The 60-second figure is written into both the Chinese and the English string, so the
            // two must be edited together whenever the stated limit changes.
            HelpText(
                text = L("同一时间只有一个人在说话；别人说话时你按下会听到忙音。单次最长 60 秒。", "Only one person talks at a time; if someone else is talking you'll hear a busy tone. One transmission lasts up to 60 seconds."),
                composer = composer,
                changed = 0,
            )
            // Closes the trace event opened before the first HelpText, after both paragraphs have
            // been emitted.
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
