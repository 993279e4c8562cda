package com.rentetor.tracker.ui

import androidx.compose.ui.graphics.ImageBitmap

/** The georeferenced photo map's bitmap (loadMapBitmap). */
internal object PhotoBitmaps {
    suspend fun load(map: GeoMap): ImageBitmap? = loadMapBitmap(map)
}
