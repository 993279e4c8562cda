/*
 * Renders one grid cell by taking the medal at the given index and passing it to MedalCell with a
 * click action built from that medal and the shared detail state.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.rentetor.tracker.beta.Medal

internal class HonorWallItemContent10(
    private val items: List<Medal>,
    private val detail: MutableState<Medal?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val medal = items[index]
        // Keyed on medal, so recomposition reuses the action until another medal appears at this
        // index.
        val onClick = remember(medal) {
            HonorWallDetailAction(medal, detail)
        }
        MedalCell(medal, onClick)
    }
}
