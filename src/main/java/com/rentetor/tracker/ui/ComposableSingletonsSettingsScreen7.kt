package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen7 : Function3<LazyItemScope, Composer, Int, Unit> {

	override operator fun invoke(
		scope: LazyItemScope,
		composer: Composer,
		changed: Int,
	) {
		// The body is skipped only for unchanged flags on a skipping composer.
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(
					1515911427,
					changed,
					-1,
					"com.rentetor.tracker.ui.ComposableSingletons\$SettingsScreenKt.lambda-4.<anonymous> (SettingsScreen.kt:153)"
				)
			}
			// This describes the earphone button press sequence and the once-a-day rule for
			// auto-join. The wording must follow any change to that behaviour.
			CfgHint(
				L(
					"耳机播放键：按一次开始说话，再按一次发送。自动加入会遵循上面的位置共享设置；手动退出的频道当天不再自动进入。音量键用来说话时，音量请用上面的音量条调。",
					"Earphone play button: press once to start talking, press again to send. Auto-join follows the location setting above. A channel you left manually won't auto-join again that day. When the volume keys are used for talking, set the volume with the slider above."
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
