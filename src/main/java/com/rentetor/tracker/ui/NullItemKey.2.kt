package com.rentetor.tracker.ui

/**
 * This ignores its argument and always yields null. As an object, a single instance is shared by
 * all users.
 */
internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
