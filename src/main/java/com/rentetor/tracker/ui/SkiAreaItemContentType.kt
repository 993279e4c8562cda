/*
 * Adapts a per-ski-area content-type function to an index by applying it to items[i].
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.osm.OsmRepository

internal class SkiAreaItemContentType(
    private val contentType: (OsmRepository.SkiArea) -> Any?,
    private val items: List<OsmRepository.SkiArea>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
