/*
 * Renders one row of the add-friend list by looking up the user at the given index and drawing a
 * UserRow. Clicking the row opens that user's profile. The trailing slot uses addFriendRelation
 * against the shared friends state to show either a status label or a button. The button launches
 * AddFriendRequest in the given scope and passes msg and reload along with the user.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.rentetor.tracker.account.Friends
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 添加好友列表的单项：用户行，右侧按好友关系显示状态或操作按钮。 */
internal class AddFriendItemContent(
    private val items: List<User>,
    private val nav: NavController,
    private val scope: CoroutineScope,
    private val friends: MutableState<Friends>,
    private val msg: MutableState<String>,
    private val reload: MutableIntState,
) {
    /**
     * Declared as an extension on LazyItemScope so it can be called from inside a lazy list's item
     * block.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, otherwise this throws.
        val u = items[index]
        // The click handler is remembered with nav and u as keys, so it is rebuilt only when
        // either of them changes.
        UserRow(
            user = u,
            onClick = remember(nav, u) { OpenUserProfileFromFriends(nav, u) },
            trailing = {
                val rel = addFriendRelation(friends, u)
                when (rel) {
                    "friend" -> Text(L("已是好友", "Friends"), style = MaterialTheme.typography.bodySmall)
                    "out" -> Text(L("已申请", "Requested"), style = MaterialTheme.typography.bodySmall)
                    else -> Button(onClick = { scope.launch { AddFriendRequest(u, msg, reload) } }) {
                        // The relation is recomputed here: "in" labels the button Accept, and any
                        // other value besides "friend" and "out" labels it Add.
                        Text(if (addFriendRelation(friends, u) == "in") L("同意", "Accept") else L("加好友", "Add"))
                    }
                }
            },
        )
    }
}
