/*
 * Puts the location sharing text in a card by calling HelpCard with
 * ComposableSingletonsHelpScreenKt.lambda_7 as the body. The trace label here names lambda-8, and
 * ComposableSingletonsHelpScreenKt14 passes a lambda_8 to HelpSection.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.Composer

internal object ComposableSingletonsHelpScreenKt13 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        var c = changed
        // When changed is 2 and the composer is skipping, it jumps to the group end and does not
        // call HelpCard.
        if (c and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-429088676, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-8.<anonymous> (HelpScreen.kt:85)")
            }
            // HelpCard receives only a body here, with no title or styling arguments.
            HelpCard(
                body = ComposableSingletonsHelpScreenKt.lambda_7,
                composer = composer,
                changed = 6,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
