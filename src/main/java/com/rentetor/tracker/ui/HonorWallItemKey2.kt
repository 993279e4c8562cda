/*
 * Turns a grid index into a key by applying key to that medal.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.beta.Medal

internal class HonorWallItemKey2(
    private val key: (Medal) -> Any,
    private val items: List<Medal>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
