package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen5 : Function3<LazyItemScope, Composer, Int, Unit> {

	override operator fun invoke(
		scope: LazyItemScope,
		composer: Composer,
		changed: Int,
	) {
		// The body is skipped only for unchanged flags on a skipping composer. Otherwise the hint
		// is emitted again.
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(
					-1057550528,
					changed,
					-1,
					"com.rentetor.tracker.ui.ComposableSingletons\$SettingsScreenKt.lambda-2.<anonymous> (SettingsScreen.kt:110)"
				)
			}
			// This explains that sharing is on by default inside a channel and stops on leaving.
			// Keep it in sync with how the sharing toggle behaves.
			CfgHint(
				L("进入同一个频道后默认共享位置。关掉只停止上传新位置，对讲和自己的滑雪记录照常；退出频道后停止共享。后台共享还需要系统允许后台定位。", "Location is shared by default inside a channel. Turning it off only stops uploading new positions — the walkie-talkie and your own recording keep working. Sharing always stops when you leave the channel. Background sharing also needs the system to allow background location."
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
