/*
 * Adapts a per-ski-area key function to an index by applying it to items[i].
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.osm.OsmRepository

private class SkiAreaItemKey(
    private val key: (OsmRepository.SkiArea) -> Any,
    private val items: List<OsmRepository.SkiArea>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
