package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen4 : Function3<LazyItemScope, Composer, Int, Unit> {

	override operator fun invoke(
		scope: LazyItemScope,
		composer: Composer,
		changed: Int,
	) {
		// With unchanged flags and a skipping composer, the attribution line is not re-laid out.
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(
					-1031424758,
					changed,
					-1,
					"com.rentetor.tracker.ui.ComposableSingletons\$SettingsScreenKt.lambda-12.<anonymous> (SettingsScreen.kt:245)"
				)
			}
			// This is the attribution for the OpenStreetMap resort data. fillMaxWidth gives the
			// text the whole row, so TextAlign.Center centres it on screen. 0x33FFFFFF is ARGB
			// white at alpha 0x33, about 20% opacity (51/255), which keeps the small 10.sp notice
			// faint.
			Text(
				text = L(
					"雪场数据 © OpenStreetMap contributors",
					"Resort data © OpenStreetMap contributors"),
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = 18.dp),
				color = Color(0x33FFFFFF),
				fontSize = 10.sp,
				fontStyle = null,
				fontWeight = null,
				fontFamily = null,
				letterSpacing = TextUnit.Unspecified,
				textDecoration = null,
				textAlign = TextAlign.Center,
				lineHeight = TextUnit.Unspecified,
				overflow = 0,
				softWrap = false,
				maxLines = 0,
				minLines = 0,
				onTextLayout = null,
				style = null,
				composer,
				3504,
				0,
				130544
			)
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
