package com.rentetor.tracker.ui

/** Country centroid — used to place its flag */
data class CountryFlag(val cc: String, val lat: Double, val lon: Double, val count: Int)
