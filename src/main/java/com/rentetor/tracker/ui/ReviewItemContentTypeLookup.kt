/*
 * Adapts the item-based contentType function to index lookups over items.
 */
package com.rentetor.tracker.ui

class ReviewItemContentTypeLookup(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
