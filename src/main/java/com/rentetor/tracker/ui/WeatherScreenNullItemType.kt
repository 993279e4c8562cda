/*
 * A function that ignores its argument and always returns null.
 */
package com.rentetor.tracker.ui

internal object WeatherScreenNullItemType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
