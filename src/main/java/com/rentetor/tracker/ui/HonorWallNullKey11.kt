/*
 * Returns null for every medal and ignores its argument.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.beta.Medal

internal object HonorWallNullKey11 : (Medal) -> Any? {
    override fun invoke(item: Medal): Any? = null
}
