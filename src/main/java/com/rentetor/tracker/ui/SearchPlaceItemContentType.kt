/*
 * Adapts a per-place content-type function to an index by applying it to items[i].
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.osm.OsmRepository

internal class SearchPlaceItemContentType(
    private val contentType: (OsmRepository.Place) -> Any?,
    private val items: List<OsmRepository.Place>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
