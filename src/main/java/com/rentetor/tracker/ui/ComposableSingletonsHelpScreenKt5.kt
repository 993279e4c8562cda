/*
 * Supplies the content of a row: the label for entering a test room, drawn as a single Material 3
 * Text in a fixed light-blue colour. It takes a RowScope but does not read it, and nothing here
 * reacts to taps.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import com.rentetor.tracker.util.L

internal object ComposableSingletonsHelpScreenKt5 : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        var c = changed
        // Changed 16 with a skipping composer keeps the previous label. Any value with bit 0 set,
        // such as 17, always draws it again.
        if (c and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-1045137917, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-13.<anonymous> (HelpScreen.kt:103)")
            }
            // Colour 0xFF9FC4FF has alpha FF, so the label is fully opaque. No size or modifier is
            // given, so the font size and layout use Text's defaults.
            Text(
                text = L("进入测试房间", "Enter test room"),
                color = Color(0xFF9FC4FF),
                composer = composer,
                changed = 384,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
