/*
 * Turns a per-item content-type function into one keyed by index: the item at items[index] is
 * passed to contentType.
 */
package com.rentetor.tracker.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
