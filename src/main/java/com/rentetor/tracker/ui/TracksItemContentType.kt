/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.rentetor.tracker.ui

class TracksItemContentType(
    private val contentType: (Visited) -> Any?,
    private val items: List<Visited>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
