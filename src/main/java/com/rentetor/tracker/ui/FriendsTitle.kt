/*
 * Shows the friends section heading, with the count taken from the size of friends.friends when
 * composed.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentetor.tracker.account.Friends
import com.rentetor.tracker.util.L

class FriendsTitle(private val friends: Friends) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionTitle(L("好友（${friends.friends.size}）", "Friends (${friends.friends.size})"))
    }
}
