/*
 * Builds the lazy-list item for the lift announcements section: a HelpSection whose title comes
 * from L and whose body is ComposableSingletonsHelpScreenKt.lambda_11. The LazyItemScope argument
 * is never used.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.rentetor.tracker.util.L

internal object ComposableSingletonsHelpScreenKt4 : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        var c = changed
        // Mask 17 tests bits 0 and 4. With changed 16 and a skipping composer it returns without
        // calling HelpSection; with changed 17 it always calls it.
        if (c and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(414897989, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-12.<anonymous> (HelpScreen.kt:89)")
            }
            // The Chinese title and the English title are passed together to L.
            HelpSection(
                title = L("缆车语音播报", "Lift announcements"),
                body = ComposableSingletonsHelpScreenKt.lambda_11,
                composer = composer,
                changed = 48,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
