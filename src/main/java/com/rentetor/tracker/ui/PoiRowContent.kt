/*
 * Draws one selectable row of a lazy list for the pack at a given index, showing a radio-style
 * marker and the pack's slug. Clicking the row stores that slug in the shared slugState. Both the
 * marker glyph and its color read slugState.value, so every row that reads it shows the new
 * selection when it recomposes.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentetor.tracker.data.PackStore

internal class PoiRowContent(
    private val items: List<PackStore.Local>,
    private val slugState: MutableState<String>,
) {
    @Composable
    public fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be valid for items, since get throws otherwise.
        val p = items.get(index)
        // The click action is only rebuilt when the pack changes
        val onClick = remember(p) { SlugSelectAction(p, slugState) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A filled dot in the first color marks the row whose slug equals the selected one;
            // the other rows get a hollow ring in the second color.
            Text(
                text = if (p.slug == slugState.value) "●" else "○",
                color = Color(
                    if (p.slug == slugState.value) {
                        0xFF4C8DFF
                    } else {
                        0xFF3F4A52
                    },
                ),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = p.slug,
                color = Color(0xFFD7E1EC),
                fontSize = 13.sp,
            )
        }
    }
}
