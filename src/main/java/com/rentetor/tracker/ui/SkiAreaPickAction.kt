/*
 * Binds onPick to one ski area as a no-argument action that calls onPick(a).
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.osm.OsmRepository

private class SkiAreaPickAction(private val onPick: (OsmRepository.SkiArea) -> Unit, private val a: OsmRepository.SkiArea) : () -> Unit {
    override fun invoke() = onPick(a)
}
