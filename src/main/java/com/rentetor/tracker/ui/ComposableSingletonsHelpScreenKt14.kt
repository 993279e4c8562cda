/*
 * Builds the lazy-list item for the location sharing section. It calls HelpSection with a title
 * from L and ComposableSingletonsHelpScreenKt.lambda_8 as the body. It takes a LazyItemScope but
 * never reads it, so the output depends only on changed and the composer.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.rentetor.tracker.util.L

internal object ComposableSingletonsHelpScreenKt14 : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        var c = changed
        // Mask 17 tests bits 0 and 4 together. Changed 16 gives 16, so a skipping composer may
        // skip; changed 17 or 0 gives 17 or 0, so it always draws.
        if (c and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-839884028, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-9.<anonymous> (HelpScreen.kt:85)")
            }
            // The title is built by passing a Chinese string and an English string to L.
            HelpSection(
                title = L("位置共享", "Location sharing"),
                body = ComposableSingletonsHelpScreenKt.lambda_8,
                composer = composer,
                changed = 48,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
