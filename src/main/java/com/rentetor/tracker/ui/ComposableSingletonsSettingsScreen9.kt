package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen9 {

	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
			val context = LocalContext.current
			// Toggle state, seeded once from the saved preference
			val labels = remember { mutableStateOf(MapPrefs.labels(context)) }
			val label = L("显示雪道名", "Piste names")
			val checked = labels.value
			// Change handler, recreated only when the context changes; it updates the visible
			// toggle and then saves the choice.
			val onChange: (Boolean) -> Unit = remember(context) {
				{ value: Boolean ->
					labels.value = value
					MapPrefs.setLabels(context, value)
				}
			}

			CfgSetRow(
				label,
				null,
				checked,
				onChange = onChange
			)
	}
}
