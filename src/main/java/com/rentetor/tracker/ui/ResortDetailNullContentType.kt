/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.rentetor.tracker.ui

private object ResortDetailNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
