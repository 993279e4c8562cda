/*
 * Shows a section heading whose label includes the count of friends.incoming, read again on each
 * composition.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentetor.tracker.account.Friends
import com.rentetor.tracker.util.L

class FriendRequestsTitle(private val friends: Friends) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionTitle(L("新的朋友（${friends.incoming.size}）", "Friend requests (${friends.incoming.size})"))
    }
}
