/*
 * Renders the search result at a given lazy-list index, marks it when its key equals the current
 * center card's key, and gives it a click handler from searchRowClick bound to the shared query
 * state.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

internal class ResortDetailSearchItem(
    private val items: List<CoverCard>,
    private val focus: FocusManager,
    private val center: State<CoverCard?>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Reading center.value here recomposes the row whenever the center card changes.
        val isCenter = item.key == center.value?.key
        // Click handler is rebuilt only when the focus manager or the card changes
        val onClick = remember(focus, item) { searchRowClick(item, focus, query) }
        SearchRow(item = item, isCenter = isCenter, onClick = onClick)
    }
}
