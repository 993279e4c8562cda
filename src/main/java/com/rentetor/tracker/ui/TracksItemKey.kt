/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.rentetor.tracker.ui

class TracksItemKey(
    private val key: (Visited) -> Any,
    private val items: List<Visited>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
