/*
 * Adapts the item-based key function to index lookups over items.
 */
package com.rentetor.tracker.ui

class ReviewItemKeyLookup(
    val key: (Any) -> Any,
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items.get(p1))
    }
}
