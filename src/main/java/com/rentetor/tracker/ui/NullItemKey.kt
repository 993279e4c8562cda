/*
 * Item function that ignores its argument and always returns null.
 */
package com.rentetor.tracker.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
