/*
 * Emits a hint on the walkie-talkie controls: earphone play button starts and sends talk,
 * auto-join follows the location setting, manually left channels stay unjoined that day, and
 * volume uses the slider.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen7 {

	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
			CfgHint(
				L(
					"耳机播放键：按一次开始说话，再按一次发送。自动加入会遵循上面的位置共享设置；手动退出的频道当天不再自动进入。音量键用来说话时，音量请用上面的音量条调。",
					"Earphone play button: press once to start talking, press again to send. Auto-join follows the location setting above. A channel you left manually won't auto-join again that day. When the volume keys are used for talking, set the volume with the slider above."
				)
			)
	}
}
