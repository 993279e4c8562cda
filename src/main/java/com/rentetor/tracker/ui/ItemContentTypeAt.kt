/*
 * Turns a per-item function into a per-index one via items[index].
 */
package com.rentetor.tracker.ui

internal class ItemContentTypeAt(
    private val items: List<Any>,
    private val inner: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = inner(items[index])
}
