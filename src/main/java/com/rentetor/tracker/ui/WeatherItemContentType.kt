/*
 * Turns a per-day content-type function into an index-based one by looking up items[index].
 */
package com.rentetor.tracker.ui

internal class WeatherItemContentType(
    private val contentType: (WxDay) -> Any?,
    private val items: List<WxDay>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
