package com.rentetor.tracker.ui

// Maps a list index to the caller's content type for the item at that index.
class FriendsItemContentType(private val contentType: ((Any?) -> Any?), private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // The result may be null; an index outside items throws.
        return contentType(items[index])
    }
}
