/*
 * Draws one card per group in a lazy list. The object is called with an item index, looks up that
 * group and wraps a ChannelListRow in a padded, rounded card. Because the current user and group
 * UI state are read during composition, changes to either recompose the card.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.account.User

class ChannelListItemContent(private val items: List<Group>, private val ctx: android.content.Context, private val me: androidx.compose.runtime.State<User?>, private val ui: androidx.compose.runtime.State<com.rentetor.tracker.group.GroupUi>, private val join: (android.content.Context, Group) -> Unit, private val switching: androidx.compose.runtime.MutableState<Group?>, private val managing: androidx.compose.runtime.MutableState<Group?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws instead of drawing an
        // empty card.
        val g = items[index]
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .padding(horizontal = 10.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(CardBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // The first callback passes the stored context and this group to join; the second puts
            // the group in managing, replacing any earlier value.
            ChannelListRow(
                g,
                me.value?.id,
                ui.value.room,
                { join(ctx, g) },
                { managing.value = g },
            )
        }
    }
}
