/*
 * An item function that ignores its argument and returns null for every item.
 */
package com.rentetor.tracker.ui

internal object NullItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
