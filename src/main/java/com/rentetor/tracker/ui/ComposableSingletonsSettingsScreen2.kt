/*
 * Emits one settings hint saying a voice clip plays two minutes after boarding a lift, passing its
 * Chinese and English wording to L.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen2 {

	/**
	 * scope is never read; it is here only to match the LazyItemScope item signature.
	 */
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
			CfgHint(
				L("坐上缆车 2 分钟后播一次。播报为 AI 合成语音，由 bilibili IndexTTS2 生成（bilibili Model License）。", "Plays 2 minutes after boarding a lift. The voice is AI-synthesised with bilibili IndexTTS2 (bilibili Model License)."
				)
			)
	}
}
