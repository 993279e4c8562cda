package com.rentetor.tracker.geo

import kotlin.math.cos

/**
 * This is the mean Earth radius in metres.
 */
private const val EARTH_RADIUS_M = 6.3710088E06

/**
 * Equirectangular projection around a reference point, mapping lat/lon to local
 * East/North metres and back.
 */
class LocalProjection(val lat0: Double, val lon0: Double) {
    /**
     * cosLat is fixed at lat0, so east distances are exact only at the reference latitude and
     * distort away from it.
     */
    private val cosLat = cos(Math.toRadians(lat0))

    fun east(lon: Double): Double = Math.toRadians(lon - lon0) * EARTH_RADIUS_M * cosLat
    fun north(lat: Double): Double = Math.toRadians(lat - lat0) * EARTH_RADIUS_M

    /**
     * toLat and toLon invert north and east exactly.
     */
    fun toLat(north: Double): Double = lat0 + Math.toDegrees(north / EARTH_RADIUS_M)
    fun toLon(east: Double): Double = lon0 + Math.toDegrees(east / (EARTH_RADIUS_M * cosLat))
}
