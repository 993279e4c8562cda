/*
 * Renders a small, faint attribution line crediting OpenStreetMap contributors for the resort
 * data, in Chinese or English through L.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentetor.tracker.util.L

internal object ComposableSingletonsSettingsScreen4 {

	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	) {
			// 0x33FFFFFF is ARGB white at alpha 0x33, about 20% opacity. fillMaxWidth lets
			// TextAlign.Center centre the line across the whole row, and the 18 dp top padding
			// sets it apart from the item above.
			Text(
				text = L(
					"雪场数据 © OpenStreetMap contributors",
					"Resort data © OpenStreetMap contributors"),
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = 18.dp),
				color = Color(0x33FFFFFF),
				fontSize = 10.sp,
				textAlign = TextAlign.Center
			)
	}
}
