/*
 * Private per-index adapter that fetches items[index] and returns inner's value for it.
 */
package com.rentetor.tracker.ui

private class ItemKeyAt2(
    private val items: List<Any>,
    private val inner: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = inner(items[index])
}
