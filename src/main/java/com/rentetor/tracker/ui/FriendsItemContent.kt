/*
 * Renders one friend row of a lazy list by casting the item at the index to User and building its
 * click handler with OpenUserProfileFromFriends.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.rentetor.tracker.account.User

class FriendsItemContent(private val items: List<Any?>, private val nav: NavController) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index] as User
        // Keyed on nav and friend, so the handler is rebuilt only when either one changes.
        val onClick = remember(nav, friend) { OpenUserProfileFromFriends(nav, friend) }
        UserRow(friend, onClick) { UserRowContent(nav, friend)() }
    }
}
