/*
 * Turns an optional index-and-item key into an index-only key, keeping null.
 */
package com.rentetor.tracker.ui

private fun indexedItemKey(key: ((Int, Any?) -> Any)?, items: List<Any?>): ((Int) -> Any)? =
    key?.let { kf -> { i: Int -> kf(i, items[i]) } }
