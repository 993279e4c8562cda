/*
 * Maps a list index to inner's result for that item, and indexes out of range throw.
 */
package com.rentetor.tracker.ui

internal class ItemKeyAt(
    private val items: List<Any>,
    private val inner: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = inner(items[index])
}
