/*
 * Does the same index lookup for keys, which must be non-null.
 */
package com.rentetor.tracker.ui

internal class WeatherItemKey(
    private val key: (WxDay) -> Any,
    private val items: List<WxDay>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
