/*
 * Renders one row of a lazy list of Visited entries by index, padded horizontally. Swiping only
 * stores the entry in the shared confirmDel state, so whatever observes that state performs the
 * actual deletion.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.rentetor.tracker.util.L

internal class TracksScreenItemContent(
    private val items: List<Visited>,
    private val confirmDel: MutableState<Visited?>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val v = items[index]
        Box(Modifier.padding(horizontal = 16.dp)) {
            // Keyed on v so the callback is rebuilt whenever this row index shows a different
            // entry.
            val removeSwipe = remember(v) {
                {
                    // 弹出删除确认框
                    confirmDel.value = v
                }
            }
            SwipeToDelete(L("删除", "Delete"), removeSwipe) { SwipeContent(nav, v) }
        }
    }

}
