/*
 * Renders a button that, when clicked, launches a coroutine on the given scope to accept the given
 * user's friend request. Any failure's message is stored in msg, and then the reload counter is
 * bumped so observers can refresh.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AcceptFriendButton(
    private val scope: CoroutineScope,
    private val user: User,
    private val msg: MutableState<String?>,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Button(onClick = {
            scope.launch {
                runCatching { Api.acceptFriend(user.id) }
                    .onFailure { msg.value = it.message }
                // This runs after both success and failure, so the list reloads either way.
                reload.intValue++
            }
        }) { Text(L("同意", "Accept")) }
    }
}
