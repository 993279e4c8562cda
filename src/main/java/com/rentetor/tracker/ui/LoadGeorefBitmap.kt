/*
 * Loads path p into a Compose ImageBitmap, returning null when ImageUtil.load does.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.rentetor.tracker.util.ImageUtil

internal suspend fun loadGeorefBitmap(p: String): ImageBitmap? =
    ImageUtil.load(p)?.asImageBitmap()
