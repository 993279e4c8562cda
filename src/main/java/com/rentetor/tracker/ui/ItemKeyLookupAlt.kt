/*
 * Same index-to-key mapping; an index outside the list throws on access.
 */
package com.rentetor.tracker.ui

@Suppress("unused")
private class ItemKeyLookupAlt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
