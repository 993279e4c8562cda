package com.rentetor.tracker.ui

/**
 * Ignores its argument and always returns null, whatever the item.
 */
private object NullItemKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
