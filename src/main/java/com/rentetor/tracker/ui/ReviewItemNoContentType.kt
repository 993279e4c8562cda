/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.rentetor.tracker.ui

object ReviewItemNoContentType : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        return null
    }
}
