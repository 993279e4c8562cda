package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen2 : Function3<LazyItemScope, Composer, Int, Unit> {

	override operator fun invoke(
		scope: LazyItemScope,
		composer: Composer,
		changed: Int,
	) {
		// The body is skipped only when the changed flags mark the input as unchanged and the
		// composer allows skipping. The hint is static text, so there is nothing to redo.
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(
					690080583,
					changed,
					-1,
					"com.rentetor.tracker.ui.ComposableSingletons\$SettingsScreenKt.lambda-10.<anonymous> (SettingsScreen.kt:217)"
				)
			}
			// This hint states a fixed 2-minute delay after boarding and credits the voice model's
			// licence. If either changes, this wording must change with it.
			CfgHint(
				L("坐上缆车 2 分钟后播一次。播报为 AI 合成语音，由 bilibili IndexTTS2 生成（bilibili Model License）。", "Plays 2 minutes after boarding a lift. The voice is AI-synthesised with bilibili IndexTTS2 (bilibili Model License)."
				),
				false,
				composer,
				0,
				2
			)
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
