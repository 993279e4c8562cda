package com.rentetor.tracker.ui

import com.rentetor.tracker.data.PisteMap
import com.rentetor.tracker.geo.GeoToImage

// A piste map with its optional geo-to-image transform.
internal class GeoMap(val map: PisteMap, val transform: GeoToImage?)
