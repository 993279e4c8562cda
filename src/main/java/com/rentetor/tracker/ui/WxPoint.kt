/*
 * Holds nullable per-point readings, any of which may be missing.
 */
package com.rentetor.tracker.ui

internal class WxPoint(val tmax: Double?, val tmin: Double?, val snow: Double?,
    val depth: Int?, val wind: Int?, val gust: Int?)
