/*
 * Lazy list item that shows the quick row; a click sets showBuiltin to true.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ResortDetailQuickRowItem(private val showBuiltin: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // With no remember keys, the lambda from the first composition is reused on every later
        // recomposition.
        QuickRow(onClick = remember { { showBuiltin.value = true } })
    }
}
