/*
 * Emits a settings hint on location sharing: it is on by default inside a channel, switching it
 * off stops only new uploads, leaving the channel ends it, and background use needs system
 * permission.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen5 {

	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
			CfgHint(
				L("进入同一个频道后默认共享位置。关掉只停止上传新位置，对讲和自己的滑雪记录照常；退出频道后停止共享。后台共享还需要系统允许后台定位。", "Location is shared by default inside a channel. Turning it off only stops uploading new positions — the walkie-talkie and your own recording keep working. Sharing always stops when you leave the channel. Background sharing also needs the system to allow background location."
				)
			)
	}
}
