/*
 * Adapts a per-place key function to an index by applying it to items[i].
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.osm.OsmRepository

private class SearchPlaceItemKey(
    private val key: (OsmRepository.Place) -> Any,
    private val items: List<OsmRepository.Place>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
