/*
 * Turns a per-pack key function into an index-based one; an index outside items throws from get.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.PackStore

internal class ItemsKeyLambda(
    private val key: Function1<PackStore.Local, Any?>,
    private val items: List<PackStore.Local>,
) : Function1<Int, Any?> {
    public override fun invoke(p1: Int): Any? = key(items.get(p1))
}
