package com.rentetor.tracker.geo

/** Maps a place to image pixels [x, y], or null where the transform is undefined. */
fun interface GeoToImage {
    fun project(lat: Double, lon: Double): DoubleArray?
}
