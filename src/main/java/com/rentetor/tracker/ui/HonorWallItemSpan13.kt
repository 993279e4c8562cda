/*
 * Adapts a per-medal span lambda to the grid's index-based span callback.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.rentetor.tracker.beta.Medal

internal class HonorWallItemSpan13(
    private val span: LazyGridItemSpanScope.(Medal) -> GridItemSpan,
    private val items: List<Medal>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The lambda runs as an extension on the scope the grid supplies.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = scope.span(items[index])
}
