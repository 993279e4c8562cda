/*
 * Turns a per-item key function into one keyed by index, by looking up items[index].
 */
package com.rentetor.tracker.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
