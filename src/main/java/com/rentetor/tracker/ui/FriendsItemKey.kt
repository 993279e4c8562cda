package com.rentetor.tracker.ui

// Maps a list index to the caller's key for the item at that index.
class FriendsItemKey(private val key: ((Any?) -> Any), private val items: List<Any?>) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
