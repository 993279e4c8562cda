/*
 * Holds twelve composable item bodies, each typed as an extension on LazyItemScope so a lazy
 * list's item builder can take it directly. Eight wrap a call to one of the numbered singleton
 * objects, passing the receiving scope through as the argument. Because each is a val on an
 * object, one lambda instance is created once and reused on every recomposition.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$SettingsScreenKt` {

    /**
     * Bound directly to `lambda-1` rather than to a wrapper; lambda_7 to lambda_9 are bound the
     * same way.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = `lambda-1`

    /**
     * The scope is passed only to fit the invoke signature, since the called object never reads
     * it.
     */
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen5(this) }

    internal val lambda_3: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen6(this) }

    internal val lambda_4: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen7(this) }

    internal val lambda_5: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen8(this) }

    internal val lambda_6: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen9(this) }

    internal val lambda_7: @Composable LazyItemScope.() -> Unit = `lambda-7`

    internal val lambda_8: @Composable LazyItemScope.() -> Unit = `lambda-8`

    internal val lambda_9: @Composable LazyItemScope.() -> Unit = `lambda-9`

    /**
     * The numbering is not sequential: lambda_10 to lambda_12 use objects 2 to 4.
     */
    internal val lambda_10: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen2(this) }

    internal val lambda_11: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen3(this) }

    internal val lambda_12: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsSettingsScreen4(this) }
}
