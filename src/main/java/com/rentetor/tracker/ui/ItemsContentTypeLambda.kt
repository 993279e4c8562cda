/*
 * Adapts a per-pack content-type function into an index-based one by looking up the pack at that
 * position.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.PackStore

internal class ItemsContentTypeLambda(
    private val contentType: Function1<PackStore.Local, Any?>,
    private val items: List<PackStore.Local>,
) : Function1<Int, Any?> {
    public override fun invoke(p1: Int): Any? = contentType(items.get(p1))
}
