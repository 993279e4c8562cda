/*
 * Content-type function that ignores its item and always returns null.
 */
package com.rentetor.tracker.ui

object TracksItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
