/*
 * Renders one grid cell as a full-width clickable Card that shows MedalCardContent for the medal
 * at the given index. Its click action is built from that medal and the shared detail state.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.rentetor.tracker.beta.Medal

internal class HonorWallItemContent5(
    private val items: List<Medal>,
    private val detail: MutableState<Medal?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val medal = items[index]
        val modifier = Modifier.fillMaxWidth()
        // Keyed on medal, so recomposition keeps the same action until a different medal lands at
        // this index.
        val onClick = remember(medal) { HonorWallDetailAction(medal, detail) }
        Card(modifier = modifier.clickable(onClick = onClick)) { MedalCardContent(medal) }
    }
}
