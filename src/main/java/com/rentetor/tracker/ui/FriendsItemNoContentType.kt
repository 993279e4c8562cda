/*
 * Content-type function that returns null for any item it is given.
 */
package com.rentetor.tracker.ui

object FriendsItemNoContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }

}
