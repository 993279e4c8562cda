/*
 * Renders a cover card's info block as a padded column of three labelled rows: the place with its
 * coordinates, the local clock with the hour offset from the viewer, and the distance. Every value
 * is read from the CoverCard given to the constructor. The class keeps no state of its own and is
 * called as a composable function.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Place
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentetor.tracker.util.L

internal class CoverCardInfoItem(private val card: CoverCard) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
            Column(
                Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                InfoRow(
                    Icons.Filled.Place, L("位置", "Location"),
                    "${card.place} · ${coordsText(card.lat, card.lon)}")
                InfoRow(
                    Icons.Filled.AccessTime, L("当地时间", "Local time"),
                    "${card.localClock()}  ${offsetText(card.hourOffsetFromMe())}")
                // When distanceKm is null, the row shows the location-unavailable message. When
                // distanceKm is set but distanceText() returns null, the row shows an empty string
                // instead of the message.
                InfoRow(
                    Icons.Filled.Navigation, L("路程", "Distance"),
                    card.distanceKm?.let { card.distanceText() ?: "" }
                        ?: L("还拿不到你的位置", "Your location isn't available yet"))
            }
    }
}
