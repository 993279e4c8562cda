/*
 * Lets a user search for other users and send friend requests, showing for each result where the
 * relation stands. The screen keeps the search results, the current friend lists, a one-line
 * message and a reload counter in composable state, and hands them to each row. After a request,
 * AddFriendRequest bumps the counter, which makes the LaunchedEffect fetch the friend lists again
 * so the relations refresh. Search and request errors both land in the same message line, and each
 * new search clears it first.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Friends
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch

/** My relation to [u]: "friend", "out" (I asked), "in" (they asked) or "none". */
internal fun addFriendRelation(friends: MutableState<Friends>, u: User): String = friends.value.let { f ->
    when {
        // The checks run in this order, so a user found in several lists is reported by the first
        // match: friend, then out, then in.
        f.friends.any { it.id == u.id } -> "friend"
        f.outgoing.any { it.id == u.id } -> "out"
        f.incoming.any { it.id == u.id } -> "in"
        else -> "none"
    }
}

/** Sends a friend request (which accepts theirs, if they asked first) and reloads the relations. */
internal suspend fun AddFriendRequest(u: User, msg: MutableState<String>, reload: MutableIntState) {
    // A server reply of "friends" means the request became a friendship; any other success is
    // shown as a pending request. A failure with no message clears the line.
    runCatching { Api.requestFriend(u.id) }
        .onSuccess { msg.value = if (it == "friends") L("你们已经是好友了", "You are friends now") else L("已发送好友申请", "Friend request sent") }
        .onFailure { msg.value = it.message ?: "" }
    // Bumped whether the request succeeded or failed, so the relation lists are fetched again
    // either way.
    reload.intValue++
}

/** Find users by nickname, username or number, and ask them to be friends. */
@Composable
fun AddFriendScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<User>>(emptyList()) }
    val friends = remember { mutableStateOf(Friends(emptyList(), emptyList(), emptyList())) }
    val msg = remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    // Keyed on the counter, so it runs on first composition and again after every bump; a failed
    // fetch keeps the previous lists.
    LaunchedEffect(reload.intValue) { runCatching { Api.friends() }.onSuccess { friends.value = it } }
    // Runs in the screen's scope, so it is cancelled when the screen leaves composition. The query
    // is trimmed before sending, and a successful empty result still replaces the old results and
    // sets the not-found message.
    fun search() = scope.launch {
        msg.value = ""
        runCatching { Api.search(q.trim()) }
            .onSuccess { found = it; if (it.isEmpty()) msg.value = L("没有找到", "No one found") }
            .onFailure { msg.value = it.message ?: "" }
    }
    Scaffold(topBar = {
        BackTopBar(L("加好友", "Add friends"), nav) {
            TextButton({ nav.navigate(Routes.SCAN) }) { Text(L("扫一扫", "Scan")) }
            TextButton({ nav.navigate(Routes.MY_QR) }) { Text(L("我的二维码", "My QR")) }
        }
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            item {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(q, { q = it }, Modifier.weight(1f), singleLine = true,
                        label = { Text(L("昵称 / 用户名 / 编号", "Nickname / username / number")) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search() }))
                    // Disabled while the query is blank.
                    Button({ search() }, Modifier.padding(start = 8.dp), enabled = q.isNotBlank()) { Text(L("搜索", "Search")) }
                }
                // Shown only when non-blank, so a failure with an empty message adds no line.
                if (msg.value.isNotBlank()) Text(msg.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.secondary)
            }
            // Read once so the item count and the rows come from the same list during this pass.
            val list = found
            items(list.size, contentType = AddFriendItemsContentType(AddFriendItemsDefaultContentType, list)) {
                with(AddFriendItemContent(list, nav, scope, friends, msg, reload)) { invoke(it) }
            }
        }
    }
}
