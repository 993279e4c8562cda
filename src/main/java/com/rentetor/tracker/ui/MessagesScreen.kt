/*
 * Lists chat threads by polling Api.threads() every 5 seconds and sorting with
 * ThreadsOfficialComparator. Threads whose user id is in PendingDeletes.ids are hidden. A long
 * press adds the id there and shows a snackbar whose Undo removes it again, so a thread disappears
 * at once and can come back before the delete goes through. A tap opens the chat with that user.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.ChatThread
import com.rentetor.tracker.account.ThreadsOfficialComparator
import com.rentetor.tracker.util.L
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Conversations, official ones first; a long press deletes one, with a few seconds to undo. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessagesScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Null means the first load has not succeeded yet, which keeps the empty-list text from
    // showing while loading.
    var threads by remember { mutableStateOf<List<ChatThread>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Hidden ids come from a shared flow, so a thread disappears the moment it is scheduled, even
    // before the next poll.
    val hidden by PendingDeletes.ids.collectAsState()
    // The loop lives as long as the screen is composed, and leaving cancels it. A failed poll
    // keeps the last list and shows the error. A successful one replaces the list and clears the
    // error.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { Api.threads().sortedWith(ThreadsOfficialComparator()) }
                .onSuccess { threads = it; err = null }.onFailure { err = it.message }
            delay(5_000)
        }
    }
    Scaffold(topBar = { BackTopBar(L("消息", "Messages"), nav) }, snackbarHost = { SnackbarHost(snack) }) { pad ->
        val list = threads.orEmpty().filter { it.user.id !in hidden }
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            // An error shows as the first item, above whatever list is still held.
            err?.let { item { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) } }
            // "No messages" only shows after a successful load, and also when every thread is
            // hidden by a pending delete.
            if (threads != null && list.isEmpty()) item {
                Text(L("还没有消息", "No messages yet"), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Rows are keyed by user id, so they keep their identity as the list is re-sorted or
            // filtered between polls.
            items(list.size, { list[it].user.id }) { i ->
                val t = list[i]
                Row(Modifier.fillMaxWidth().combinedClickable(
                    onClick = { nav.navigate(Routes.chat(t.user.id)) },
                    onLongClick = {
                        PendingDeletes.schedule(t.user.id)
                        scope.launch {
                            // showSnackbar suspends until the snackbar is dismissed or its action
                            // is tapped; only a tap on Undo cancels the scheduled delete.
                            val r = snack.showSnackbar(L("已删除对话", "Conversation deleted"), L("撤销", "Undo"))
                            if (r == SnackbarResult.ActionPerformed) PendingDeletes.undo(t.user.id)
                        }
                    },
                ).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    AvatarImage(t.user.avatar, t.user.nickname, 44.dp, official = t.official)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(t.user.nickname, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The preview uses the last message's title, or its text when the title is
                        // blank.
                        Text(t.last.title.ifBlank { t.last.text }, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(msgTime(t.last.ts), style = MaterialTheme.typography.labelSmall)
                        // An unread badge only shows for a count above zero.
                        if (t.unread > 0) Badge { RoundIconBadge(t.unread) }
                    }
                }
            }
        }
    }
}
