/*
 * Holds mutable left, top and width floats, each with a default.
 */
package com.rentetor.tracker.ui

internal class Place(var left: Float = 0.62f, var top: Float = 0.05f, var width: Float = 0.33f)
