package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * One shared instance per list item, so the settings list reuses the same lambda objects on every
 * recomposition instead of allocating new ones.
 */
object `ComposableSingletons$SettingsScreenKt` {

    /**
     * Each key here equals the key that its body passes to traceEventStart. Change both together.
     */
    internal val lambda_1 = composableLambdaInstance(-846529016, false, ComposableSingletonsSettingsScreen1)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_2 = composableLambdaInstance(-1057550528, false, ComposableSingletonsSettingsScreen5)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_3 = composableLambdaInstance(1231925889, false, ComposableSingletonsSettingsScreen6)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_4 = composableLambdaInstance(1515911427, false, ComposableSingletonsSettingsScreen7)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_5 = composableLambdaInstance(-489579452, false, ComposableSingletonsSettingsScreen8)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_6 = composableLambdaInstance(1799896965, false, ComposableSingletonsSettingsScreen9)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_7 = composableLambdaInstance(-205593914, false, ComposableSingletonsSettingsScreen10)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_8 = composableLambdaInstance(2127600386, false, ComposableSingletonsSettingsScreen11)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_9 = composableLambdaInstance(406095045, false, ComposableSingletonsSettingsScreen12)
            as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The numbering is not sequential: lambda_10 to lambda_12 use objects 2 to 4, which matches
     * the lambda-10 to lambda-12 names in their trace strings.
     */
    internal val lambda_10 = composableLambdaInstance(690080583, false, ComposableSingletonsSettingsScreen2)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_11 = composableLambdaInstance(-1315410296, false, ComposableSingletonsSettingsScreen3)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_12 = composableLambdaInstance(-1031424758, false, ComposableSingletonsSettingsScreen4)
            as Function3<LazyItemScope, Composer, Int, Unit>
}
