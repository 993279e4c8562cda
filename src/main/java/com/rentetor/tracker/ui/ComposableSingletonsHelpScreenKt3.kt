/*
 * Puts the lift announcement text in a card by calling HelpCard with
 * ComposableSingletonsHelpScreenKt.lambda_10. The trace label here names lambda-11, and
 * ComposableSingletonsHelpScreenKt4 passes a lambda_11 to HelpSection.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.Composer

internal object ComposableSingletonsHelpScreenKt3 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        var c = changed
        if (c and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(825693341, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-11.<anonymous> (HelpScreen.kt:89)")
            }
            HelpCard(
                body = ComposableSingletonsHelpScreenKt.lambda_10,
                composer = composer,
                changed = 6,
            )
            // Runs only on the drawing branch, after HelpCard returns, and pairs with the start
            // event above. The skip branch emits neither event.
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
