package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen9 : Function3<LazyItemScope, Composer, Int, Unit> {

	override operator fun invoke(
		scope: LazyItemScope,
		composer: Composer,
		changed: Int,
	) {
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(
					1799896965,
					changed,
					-1,
					"com.rentetor.tracker.ui.ComposableSingletons\$SettingsScreenKt.lambda-6.<anonymous> (SettingsScreen.kt:161)"
				)
			}
			// Keep the marker pair balanced around this read. The context is needed both to seed
			// the toggle and to save changes.
			sourceInformationMarkerStart(composer, 2023513938, "CC:CompositionLocal.kt#9igjgp")
			val context = composer.consume(LocalContext)
			sourceInformationMarkerEnd(composer)

			// Toggle state, seeded once from the saved preference
			composer.startReplaceGroup(-1956657597)
			var rememberedLabels = composer.rememberedValue()
			// Composer.Empty means this item is being composed for the first time. The preference
			// is read only then, so a change saved elsewhere shows up only after the item leaves
			// and re-enters composition.
			if (rememberedLabels === Composer.Empty) {
				rememberedLabels = mutableStateOf(MapPrefs.labels(context))
				composer.updateRememberedValue(rememberedLabels)
			}
			@Suppress("UNCHECKED_CAST")
			val labels = rememberedLabels as MutableState<Boolean>
			composer.endReplaceGroup()

			val label = L("显示雪道名", "Piste names")
			val checked = labels.value

			// Change handler, recreated only when the context changes
			composer.startReplaceGroup(-1956653822)
			// This group must come after the state group because the handler captures labels. A
			// new context instance rebuilds the handler so it never saves through an old context.
			val contextChanged = composer.changedInstance(context)
			var rememberedOnChange = composer.rememberedValue()
			if (contextChanged || rememberedOnChange === Composer.Empty) {
				// This updates the visible toggle and then saves the choice, so the next first
				// composition is seeded from the new value.
				rememberedOnChange = { value: Boolean ->
					labels.value = value
					MapPrefs.setLabels(context, value)
				}
				composer.updateRememberedValue(rememberedOnChange)
			}
			@Suppress("UNCHECKED_CAST")
			val onChange = rememberedOnChange as (Boolean) -> Unit
			composer.endReplaceGroup()

			CfgSetRow(
				label,
				null,
				checked,
				false,
				onChange,
				composer,
				0,
				10
			)
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
