/*
 * Renders one place row for a lazy list: Item takes the place at index i, which must lie within
 * items, shows its name as full-width text that hands that place to onPick when tapped, and draws
 * a divider below.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.osm.OsmRepository

internal class SearchPlaceItemContent(
    private val items: List<OsmRepository.Place>,
    private val onPick: (OsmRepository.Place) -> Unit,
) {
    @Composable
    fun Item(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // clickable comes before padding, so taps on the vertical padding also count.
        Text(
            p.name,
            Modifier.fillMaxWidth().clickable { onPick(p) }.padding(vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        HorizontalDivider()
    }
}
