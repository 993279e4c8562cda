/*
 * Shows a one-to-one conversation and keeps it current by polling. A LaunchedEffect keyed on id
 * loads the other user's info once and then, every 3 s, asks for messages after the timestamp of
 * the last message held. New messages from polling and from sending both pass through add, which
 * drops any message already held with the same timestamp and sender. The list scrolls to the end
 * whenever its size changes. Report and block dialogs open when the top bar or a message item puts
 * a target into the report or block holder.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Msg
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A conversation with one user: new messages are fetched every 3 s; only friends (or the official account) can be written to. */
@Composable
fun ChatScreen(nav: NavController, id: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as State rather than read once, so message items recompose when the signed-in
    // account changes.
    val me = Api.me.collectAsState()
    // Holds the other user and a relation string; it stays null until userInfo succeeds.
    val info = remember { mutableStateOf<Pair<User, String>?>(null) }
    val msgs = remember { mutableStateListOf<Msg>() }
    var err by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    // A non-null target here shows ReportDialog at the end of the screen, and both of its
    // callbacks clear it again.
    val report = remember { mutableStateOf<SafetyTarget?>(null) }
    val block = remember { mutableStateOf<SafetyTarget?>(null) }
    // After a group is joined from a message, the screen navigates to the "room" route.
    val joiner = rememberGroupJoiner(onJoined = { nav.navigate("room") })
    val other = info.value?.first
    // Sending is allowed when the relation is "friend", when id is Api.OFFICIAL_ID, or when the
    // loaded user is flagged official. While info is still null, only the id test can allow it.
    val canSend = info.value?.second == "friend" || id == Api.OFFICIAL_ID || other?.official == true
    val list = rememberLazyListState()
    // Each incoming message is checked against the messages already held by its (ts, from) pair,
    // and the new ones are appended in the order given, without sorting. The polling cursor reads
    // the last element, so this append order matters.
    fun add(new: List<Msg>) = msgs.addAll(new.filter { n -> msgs.none { it.ts == n.ts && it.from == n.from } })

    // Keyed on id, so a new id cancels this loop and starts another. The loop otherwise runs until
    // the screen leaves composition.
    LaunchedEffect(id) {
        // If userInfo fails, the error is shown and polling still goes ahead.
        runCatching { info.value = Api.userInfo(id) }.onFailure { err = it.message }
        while (true) {
            // The cursor is the ts of the last held message, or 0 when the list is empty, so the
            // first poll asks from the start. If the server also returns the cursor's message, add
            // drops it. Badges are refreshed only when something new arrived, and a failed refresh
            // is ignored. A later successful poll does not clear err; only a successful send does.
            runCatching { Api.messages(id, msgs.lastOrNull()?.ts ?: 0) }
                .onSuccess { if (it.isNotEmpty()) { add(it); runCatching { Api.refreshBadges() } } }
                .onFailure { err = it.message }
            // The delay is also where cancellation stops the loop when id changes or the screen
            // goes away.
            delay(3_000)
        }
    }
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) list.animateScrollToItem(msgs.size - 1) }

    Scaffold(
        topBar = { BackTopBar(other?.nickname ?: "", nav) { ChatScreenActions(other, nav, id, report, block)() } },
        bottomBar = {
            Row(Modifier.fillMaxWidth().imePadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typed or pasted text is cut to 2000 characters. The field is disabled when
                // sending is not allowed.
                OutlinedTextField(text, { text = it.take(2000) }, Modifier.weight(1f), enabled = canSend,
                    placeholder = { ChatScreenInputHint(canSend, info) }, maxLines = 4)
                // The field is cleared before the request runs. If sending fails, the trimmed text
                // is put back so the user can retry.
                IconButton(enabled = canSend && text.isNotBlank(), onClick = {
                    val t = text.trim(); text = ""
                    scope.launch {
                        // The returned message is merged through add, so a poll that already
                        // delivered it cannot show it twice.
                        runCatching { Api.sendMessage(id, t) }
                            .onSuccess { add(listOf(it)); err = null }
                            .onFailure { err = it.message; text = t }
                    }
                }) { Icon(Icons.AutoMirrored.Filled.Send, L("发送", "Send")) }
            }
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), list, verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp)) {
            // ChatMessageItem returns a lambda, which is applied to the item scope and the index.
            items(msgs.size) { ChatMessageItem(msgs, me, other, id, report, joiner, nav, ctx)(this, it) }
            // The error is shown as the last list entry, below the messages.
            err?.let { e -> item { ChatErrorText(e)(this) } }
        }
    }
    report.value?.let { ReportDialog(it, { report.value = null }, { report.value = null }) }
    block.value?.let { BlockConfirmDialog(it, { block.value = null }) }
}
