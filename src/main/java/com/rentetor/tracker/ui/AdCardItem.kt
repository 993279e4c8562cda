/*
 * Renders the AdCard at a given index of the captured list inside a lazy list item.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AdCardItem(private val items: List<AdCard>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val card = items[index]
        AdCardView(card = card)
    }
}
