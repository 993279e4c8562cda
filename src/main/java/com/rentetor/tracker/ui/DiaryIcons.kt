package com.rentetor.tracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.South
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

/** The diary's icon for a medal or stat key (DiaryScreen's list); an unknown key gets the star. */
internal fun iconOf(key: String): ImageVector = when (key) {
    "snow" -> Icons.Filled.AcUnit
    "calendar" -> Icons.Filled.CalendarMonth
    "down" -> Icons.Filled.South
    "sun" -> Icons.Filled.WbSunny
    "bolt" -> Icons.Filled.Bolt
    "map" -> Icons.Filled.Map
    "globe" -> Icons.Filled.Public
    "route" -> Icons.Filled.Route
    "trophy" -> Icons.Filled.EmojiEvents
    "mega" -> Icons.Filled.Campaign
    "mountain" -> Icons.Filled.Landscape
    else -> Icons.Filled.Star
}
