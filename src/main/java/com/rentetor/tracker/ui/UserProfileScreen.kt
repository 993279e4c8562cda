/*
 * Shows another user's profile and the one action their relation allows. A keyed effect loads the
 * user and a relation string whenever the id or the reload counter changes. Every action and
 * dialog result bumps that counter, so the effect fetches again and the button follows the
 * server's new relation. Failures from loading or from actions land in msg and show in red under
 * the card.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch

/** Another user's card: add / accept / remove friend, message, report and block. */
@Composable
fun UserProfileScreen(nav: NavController, id: String) {
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<Pair<User, String>?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Exists only to retrigger the LaunchedEffect below: any increment refetches the user.
    val reload = remember { mutableIntStateOf(0) }
    val report = remember { mutableStateOf<SafetyTarget?>(null) }
    val block = remember { mutableStateOf<SafetyTarget?>(null) }
    val me = Api.me.collectAsState()
    LaunchedEffect(id, reload.intValue) {
        runCatching { Api.userInfo(id) }.onSuccess { info.value = it }.onFailure { msg.value = it.message }
    }
    // Both stay null until the first fetch succeeds, so a failed load leaves an empty card with
    // only the error text.
    val u = info.value?.first
    val rel = info.value?.second
    // Reloads whether the call succeeded or threw, so the relation shown is refreshed even after a
    // failed request.
    fun act(call: suspend () -> Unit) = scope.launch {
        runCatching { call() }.onFailure { msg.value = it.message }
        reload.intValue++
    }
    Scaffold(topBar = {
        BackTopBar(u?.nickname ?: "", nav) {
            // No safety menu on one's own card, on an official account, or before the user has
            // loaded.
            if (u != null && rel != "self" && !u.official) SafetyMenuButton(id, u.nickname, { report.value = it }, { block.value = it })
        }
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(24.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
            if (u != null) {
                AvatarImage(u.avatar, u.nickname, 88.dp, official = u.official)
                Text(u.nickname, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (u.no > 0) Text("No.${u.no}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                listOf(u.gender, u.region, u.bio).filter { it.isNotBlank() }.forEach { Text(it) }
                // Read from the signed-in user's block list, so it updates when Api.me emits; a
                // null me counts as not blocked.
                val blocked = me.value?.blocked?.contains(id) == true
                // Branches are checked in order. A blocked user gets only the label, even if a
                // friend, and an official account can always be messaged. Any relation other than
                // friend, in, out or none shows no button.
                when {
                    blocked -> Text(L("已拉黑", "Blocked"), color = MaterialTheme.colorScheme.error)
                    rel == "friend" || u.official -> Button({ nav.navigate(Routes.chat(id)) }) { Text(L("发消息", "Message")) }
                    rel == "in" -> AcceptFriendButton(scope, u, msg, reload)()
                    rel == "out" -> OutlinedButton({}, enabled = false) { Text(L("已申请", "Requested")) }
                    rel == "none" -> Button({ act { Api.requestFriend(id) } }) { Text(L("加好友", "Add friend")) }
                }
                if (rel == "friend" && !blocked) OutlinedButton({ act { Api.removeFriend(id) } }) { Text(L("删除好友", "Remove friend")) }
            }
            msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    // Submitting a report closes the dialog and reloads. The block dialog's second callback only
    // bumps reload and leaves block.value as it is.
    report.value?.let { ReportDialog(it, { report.value = null }, { report.value = null; reload.intValue++ }) }
    block.value?.let { BlockConfirmDialog(it, { block.value = null }, { reload.intValue++ }) }
}
