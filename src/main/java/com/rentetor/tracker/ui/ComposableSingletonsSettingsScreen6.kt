package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen6 : Function3<LazyItemScope, Composer, Int, Unit> {

	override operator fun invoke(
		scope: LazyItemScope,
		composer: Composer,
		changed: Int,
	) {
		// Unchanged flags plus a skipping composer end the group without emitting the heading.
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(
					1231925889,
					changed,
					-1,
					"com.rentetor.tracker.ui.ComposableSingletons\$SettingsScreenKt.lambda-3.<anonymous> (SettingsScreen.kt:116)"
				)
			}
			CfgSectionTitle(
				L("对讲", "Walkie-talkie"),
				composer,
				0
			)
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
