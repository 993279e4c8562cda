/*
 * Draws one live group of a lazy list as a tinted sheet card. Clicking the card hands the group to
 * the join callback.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.rentetor.tracker.account.LiveGroup

internal class LiveGroupItemContent(
    private val items: List<LiveGroup>,
    private val joinGroup: (LiveGroup, Boolean) -> Unit,
    private val courseGroupIds: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val lg = items[i]
        // A group counts as a course when it has a non-blank course value or its id is in the
        // course group id list; either one is enough.
        val course = lg.course.isNotBlank() || courseGroupIds.value.contains(lg.id)
        SheetCard(
            background = Color(0x1F3C6BFF),
            borderColor = Color(0x332E6BFF),
            onClick = remember(joinGroup, lg) { JoinGroupAction(joinGroup, lg) },
        ) {
            LiveGroupContent(course, lg)
        }
    }
}
