/*
 * Loads the map image from its stored path, yielding null when the loader returns none.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.rentetor.tracker.util.ImageUtil

internal suspend fun loadMapBitmap(gm: GeoMap): ImageBitmap? =
    ImageUtil.load(gm.map.imagePath)?.asImageBitmap()
