/*
 * Private per-index adapter that calls inner on items[index] and returns its result.
 */
package com.rentetor.tracker.ui

private class ItemContentTypeAt2(
    private val items: List<Any>,
    private val inner: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = inner(items[index])
}
