package com.rentetor.tracker.ui

import android.graphics.Bitmap
import com.rentetor.tracker.data.PanoGrid
import com.rentetor.tracker.data.PanoMeta

/** Pano metadata, grid and decoded image. */
class PanoData(val meta: PanoMeta, val grid: PanoGrid, val image: Bitmap)
