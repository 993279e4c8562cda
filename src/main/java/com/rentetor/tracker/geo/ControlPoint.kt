package com.rentetor.tracker.geo

/** A picked image pixel (x, y) tied to the place (lat, lon) it shows. */
data class ControlPoint(val x: Double, val y: Double, val lat: Double, val lon: Double)
