/*
 * Turns a grid index into the content type that contentType gives for that medal.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.beta.Medal

internal class HonorWallItemType4(
    private val contentType: (Medal) -> Any?,
    private val items: List<Medal>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
