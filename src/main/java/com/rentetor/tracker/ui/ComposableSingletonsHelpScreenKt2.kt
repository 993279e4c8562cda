/*
 * Draws the help text for lift announcements as two HelpText paragraphs, in call order. The first
 * covers when the announcement plays and what it reports; the second credits the synthesised
 * voice. Its trace label names lambda-10, and ComposableSingletonsHelpScreenKt3 passes a lambda_10
 * to HelpCard.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.Composer
import com.rentetor.tracker.util.L

internal object ComposableSingletonsHelpScreenKt2 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        var c = changed
        // Changed 2 with a skipping composer draws neither paragraph. Any value whose two low bits
        // differ from 2 draws both.
        if (c and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-1026536737, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-10.<anonymous> (HelpScreen.kt:90)")
            }
            // The two-minute delay and the Brief option appear only in this text, in both the
            // Chinese and the English string.
            HelpText(
                text = L("坐上缆车 2 分钟后自动播一次今天的趟数、落差、距离和雪场天气。可以在「设置」里关掉，或切到「简略播报」。", "Two minutes after boarding a lift it announces today's runs, vertical, distance and resort weather. Turn it off or switch to Brief in Settings."),
                composer = composer,
                changed = 0,
            )
            // This call comes after the first paragraph, so the voice credit is always emitted
            // second. Like the first call, it passes changed 0.
            HelpText(
                text = L("播报为 AI 合成语音，由 bilibili IndexTTS2 生成（bilibili Model License）。", "The voice is AI-synthesised with bilibili IndexTTS2 (bilibili Model License)."),
                composer = composer,
                changed = 0,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
