/*
 * Emits the "Walkie-talkie" section title, passing its Chinese and English wording to L.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen6 {

	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
			CfgSectionTitle(
				L("对讲", "Walkie-talkie")
			)
	}
}
