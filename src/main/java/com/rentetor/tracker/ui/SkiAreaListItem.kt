/*
 * Builds the row content for a lazy list of ski areas. Each index shows the area's name, then an
 * optional alternate name, its coordinates and its radius. A tap reports the area through onPick.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import java.util.Locale

/**
 * Returns a lambda instead of emitting UI directly, and the caller uses it as item content. The
 * index must be within items, or the lookup throws.
 */
@Composable
internal fun SkiAreaListItem(
    items: List<OsmRepository.SkiArea>,
    onPick: (OsmRepository.SkiArea) -> Unit
): @Composable (LazyItemScope.(Int) -> Unit) =
    { index ->
        val area = items[index]
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { onPick(area) }
                .padding(vertical = 10.dp)
        ) {
            Text(area.name, style = MaterialTheme.typography.bodyLarge)
            // When altName is null the prefix is empty; otherwise a " · " separator follows it.
            // Locale.US keeps a dot decimal, so a radiusKm of 2.34 shows as 2.3 km in both
            // strings.
            val sub = (area.altName?.let { "$it · " } ?: "") +
                L(
                    "${Fmt.coord(area.lat)}, ${Fmt.coord(area.lon)} · 约 ${"%.1f".format(Locale.US, area.radiusKm)} km",
                    "${Fmt.coord(area.lat)}, ${Fmt.coord(area.lon)} · approx. ${"%.1f".format(Locale.US, area.radiusKm)} km"
                )
            Text(
                sub,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider()
    }
