package com.rentetor.tracker.ui

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

/** The base street map for the UI language: OSM's standard tiles, labelled in each place's own names for either language. */
object BaseMapTiles {
    fun forLanguage(): ITileSource = TileSourceFactory.MAPNIK
}
