package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Friends
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L

/** The trailing part of a friend's row: a button that opens the chat. */
class UserRowContent(private val nav: NavController, private val friend: User) {
    @Composable
    operator fun invoke() {
        IconButton({ nav.navigate(Routes.chat(friend.id)) }) { Icon(Icons.AutoMirrored.Filled.Chat, L("发消息", "Message")) }
    }
}

/** Messages entry with the unread count. */
@Composable
internal fun MessagesIconButton(nav: NavController) {
    val unread = Api.badges.collectAsState().value.unread
    IconButton({ nav.navigateTab(Routes.MESSAGES) }) {
        BadgedBox(badge = { if (unread > 0) Badge { RoundIconBadge(unread) } }) {
            Icon(Icons.AutoMirrored.Filled.Chat, L("消息", "Messages"))
        }
    }
}

/** Friends tab: friend requests (accept), then friends; a row opens the profile. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    val me = Api.me.collectAsState()
    val friends = remember { mutableStateOf<Friends?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    LaunchedEffect(reload.intValue, me.value?.id) {
        if (me.value == null) return@LaunchedEffect
        runCatching { Api.friends() }.onSuccess { friends.value = it; msg.value = null }.onFailure { msg.value = it.message }
        runCatching { Api.refreshBadges() }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text(L("好友", "Friends")) }, actions = {
            if (me.value != null) MessagesIconButton(nav)
            FriendsTopBarActions(nav, me)(this)
        })
    }) { pad ->
        if (me.value == null) {
            Column(Modifier.fillMaxSize().padding(pad), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(L("登录后可以加好友、聊天", "Sign in to add friends and chat"))
                Button({ nav.navigate(Routes.LOGIN) }, Modifier.padding(top = 12.dp)) { Text(L("登录 / 注册", "Sign in / Create")) }
            }
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            msg.value?.let { item { FriendsErrorItem(it)(this) } }
            val f = friends.value ?: return@LazyColumn
            if (f.incoming.isNotEmpty()) {
                item { FriendRequestsTitle(f)(this) }
                items(f.incoming.size) { i ->
                    val u = f.incoming[i]
                    UserRow(u, OpenUserProfileFromRequests(nav, u)) { AcceptFriendButton(scope, u, msg, reload)() }
                }
            }
            item { FriendsTitle(f)(this) }
            items(f.friends.size, FriendsItemKey({ (it as User).id }, f.friends),
                FriendsItemContentType(FriendsItemNoContentType, f.friends)) { FriendsItemContent(f.friends, nav)(this, it) }
        }
    }
}
