/*
 * Emits the "Map labels" section title, passing its Chinese and English wording to L.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen8 {

	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
			CfgSectionTitle(
				L("地图标注", "Map labels")
			)
	}
}
