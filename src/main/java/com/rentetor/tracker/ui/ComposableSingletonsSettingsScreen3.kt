package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen3 : Function3<LazyItemScope, Composer, Int, Unit> {

	override operator fun invoke(
		scope: LazyItemScope,
		composer: Composer,
		changed: Int,
	) {
		// The same skip rule as the other items applies: unchanged flags plus a skipping composer
		// end the group and emit nothing.
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(
					-1315410296,
					changed,
					-1,
					"com.rentetor.tracker.ui.ComposableSingletons\$SettingsScreenKt.lambda-11.<anonymous> (SettingsScreen.kt:223)"
				)
			}
			CfgSectionTitle(
				L("账号与关于", "Account & about"),
				composer,
				0
			)
			// This is guarded by the same check as the start, so trace events stay paired.
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
