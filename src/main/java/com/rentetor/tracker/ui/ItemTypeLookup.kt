/*
 * Maps a list index to its item's content type, which may be null.
 */
package com.rentetor.tracker.ui

@Suppress("unused")
private class ItemTypeLookup<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
