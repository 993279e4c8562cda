/*
 * Compose UI for acting against another user: a per-user overflow menu, a block confirmation, a
 * report dialog and the list of blocked users. The menu reads the signed-in account from Api.me to
 * choose between Block and Unblock, and hands a SafetyTarget to callbacks supplied by the caller.
 * The two dialogs take that target. Each composable launches its network work from its own
 * remembered coroutine scope through helper functions (blockConfirmDialogBlock, reportDialogBlock,
 * unblockUser, blockListScreenUnblock). It passes those helpers MutableState holders, not plain
 * values, so they can write errors, results and list changes back after suspending. Every visible
 * string goes through L with the Chinese text first and the English second.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch

// User safety: the per-user overflow menu (report / block / unblock), the
// block confirmation, the report sheet and the Me → Blocked list, EN + ZH.

@Composable
fun SafetyMenuButton(
    userId: String, name: String,
    onReport: (SafetyTarget) -> Unit,
    onBlock: (SafetyTarget) -> Unit,
) {
    // Coroutines launched from menu clicks live in this composition's scope, so they are cancelled
    // if the button leaves the screen.
    val scope = rememberCoroutineScope()
    // Observing Api.me recomposes the menu when the account's blocked list changes, which flips
    // the Block and Unblock entries.
    val me by Api.me.collectAsState()
    // Plain remember, not rememberSaveable, so the menu starts closed again if the activity is
    // recreated.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = L("更多", "More"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The Box gives the menu an anchor, so it opens at the icon rather than at the screen's
        // corner.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Report is always offered.
            DropdownMenuItem(
                text = { Text(L("举报", "Report")) },
                onClick = { open = false; onReport(SafetyTarget(userId, name)) },
            )
            // An already blocked user gets an unblock entry here instead of
            // a block entry, so undoing doesn't need the Me → Blocked page.
            val blocked = me?.blocked?.contains(userId) == true
            // When me is still null, blocked evaluates to false, so the Block entry is shown until
            // the account loads.
            if (blocked) {
                // Unblock runs straight away with no confirmation. The menu is closed before the
                // coroutine starts.
                DropdownMenuItem(
                    text = { Text(L("解除拉黑", "Unblock")) },
                    onClick = { open = false; scope.launch { unblockUser(userId) } },
                )
            } else {
                // Blocking is not done here. It goes through onBlock so the caller can show a
                // confirmation first.
                DropdownMenuItem(
                    text = { Text(L("拉黑", "Block")) },
                    onClick = { open = false; onBlock(SafetyTarget(userId, name)) },
                )
            }
        }
    }
}

// "Block this user?" confirmation; a failed request shows its error under
// the explanation.
@Composable
fun BlockConfirmDialog(t: SafetyTarget, onDismiss: () -> Unit, onBlocked: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // The holder itself goes to the helper, which can set the message after its request returns.
    // It is kept per dialog instance and starts empty.
    val err = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L("拉黑 ${t.name}？", "Block ${t.name}?")) },
        text = {
            Column {
                Text(L("拉黑后你们不再是好友，对方不能给你发消息、不能加你为好友，群里也不会播放他的语音。可以在「我 → 黑名单」解除。",
                       "You’ll no longer be friends. They can’t message you or add you, and their group voice messages won’t play for you. You can undo this under Me → Blocked."))
                err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch { blockConfirmDialogBlock(t, onDismiss, onBlocked, err) }
            }) { Text(L("确定", "Confirm")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L("取消", "Cancel")) } },
    )
}

// Report sheet: a reason list plus an optional note. After submitting it
// turns into a confirmation from which the user can also be blocked.
@Composable
fun ReportDialog(t: SafetyTarget, onDismiss: () -> Unit, onBlocked: () -> Unit = {}) {
    // Scope for the submit, block and error updates started from this dialog's buttons.
    val scope = rememberCoroutineScope()
    val me by Api.me.collectAsState()
    // Server slugs paired with their EN/中文 labels.
    val reasons = listOf(
        "harass" to L("骚扰、辱骂", "Harassment or abuse"),
        "sexual" to L("色情、低俗", "Sexual or vulgar content"),
        "violence" to L("暴力、威胁", "Violence or threats"),
        "spam" to L("广告、引流", "Spam or ads"),
        "impersonate" to L("冒充他人", "Impersonation"),
        "other" to L("其他", "Something else"),
    )
    // Each field keeps both its MutableState handle (the …S name) and a delegated variable. The UI
    // reads the variable, while ReportDialogActions and ReportDialogDismiss get the handles and
    // write to them.
    val reasonS = remember { mutableStateOf("") }; var reason by reasonS
    val noteS = remember { mutableStateOf("") }; var note by noteS
    val sentS = remember { mutableStateOf(false) }; val sent by sentS
    val errS = remember { mutableStateOf<String?>(null) }; val err by errS
    // done doubles as the mode switch and as the confirmation text shown once reporting finishes.
    val doneS = remember { mutableStateOf<String?>(null) }; val done by doneS    // non-null ⇒ confirmation screen

    // Any kind other than the three listed, including an empty one, falls back to a title naming
    // the user.
    val title = when (t.kind) {
        "message" -> L("举报这条消息", "Report this message")
        "group" -> L("举报这个群", "Report this group")
        "clip" -> L("举报这段语音", "Report this voice message")
        else -> L("举报 ${t.name}", "Report ${t.name}")
    }

    // While sent is true, taps outside the dialog and the back gesture are ignored, so only the
    // buttons can close it.
    AlertDialog(
        onDismissRequest = { if (!sent) onDismiss() },
        title = { Text(done?.let { L("谢谢你", "Thank you") } ?: title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // let returns Unit, which is non-null, so the run branch builds the form only when
                // done is null.
                done?.let { confirmation ->
                    Text(confirmation, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    // Read live from Api.me, so blocking from this screen swaps the button for the
                    // "is blocked" line once the account updates.
                    val alreadyBlocked = me?.blocked?.contains(t.userId) == true
                    // The official account never gets a block button. When it is not blocked,
                    // nothing is shown under the confirmation.
                    if (!alreadyBlocked && t.userId != Api.OFFICIAL_ID) {
                        // errS is passed in, so a failed block appears in the error line at the
                        // bottom of this column.
                        TextButton(
                            onClick = { scope.launch { reportDialogBlock(t, onBlocked, errS) } },
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        ) { ReportDialogAlsoBlockText(t) }
                    } else if (alreadyBlocked) {
                        Text(L("已拉黑 ${t.name}", "${t.name} is blocked"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.CenterHorizontally))
                    }
                } ?: run {
                    // The slug goes into reason and the second element is the label L produced.
                    // The whole row and the radio button both select it, so the row is the tap
                    // target.
                    reasons.forEach { (key, zh) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { reason = key }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = reason == key, onClick = { reason = key })
                            Text(zh)
                        }
                    }
                    // The box shows between two and five lines and scrolls inside once the note
                    // grows past that.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(L("添加描述（选填）", "Add details (optional)")) },
                        maxLines = 5,
                        minLines = 2,
                    )
                    Text(L("我们会查看相关的消息和语音，24 小时内处理。对方不会知道是谁举报的。",
                        "We’ll look at the related messages and voice, and act within 24 hours. They won’t know who reported them."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Shown under both the form and the confirmation, so submit and block failures
                // both surface here.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { ReportDialogActions(onDismiss, scope, t, doneS, reasonS, sentS, errS, noteS)() },
        dismissButton = { ReportDialogDismiss(onDismiss, doneS, sentS)() },
    )
}

// Me → Blocked: list of blocked users, each with an unblock button.
@Composable
fun BlockListScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    // null means still loading. An empty list means either nothing is blocked or the load failed.
    val usersS = remember { mutableStateOf<List<User>?>(null) }; var users by usersS
    val errS = remember { mutableStateOf<String?>(null) }; var err by errS
    // The Unit key makes the load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // On failure the list is set to empty, so the spinner stops and the error shows in place
        // of the "empty" text.
        try { users = Api.blocks() } catch (e: Throwable) { err = e.message; users = emptyList() }
    }
    Scaffold(topBar = {
        BackTopBar(L("黑名单", "Blocked"), nav)
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Exactly one of spinner, empty text or rows is produced. A failed load shows no empty
            // text because err is set.
            if (users == null) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            else if (users!!.isEmpty() && err == null) {
                Text(L("黑名单是空的", "You haven’t blocked anyone"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            users?.forEach { u ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AvatarImage(u.avatar, u.nickname, 36.dp)
                    Text(u.nickname, modifier = Modifier.weight(1f).padding(start = 12.dp), fontWeight = FontWeight.Bold)
                    // The helper gets the holders so it can remove the row or report an error
                    // after the request.
                    OutlinedButton(onClick = { scope.launch { blockListScreenUnblock(u, usersS, errS) } }) {
                        Text(L("解除", "Unblock"))
                    }
                }
            }
            // The error stays at the bottom, below any rows, and covers both load and unblock
            // failures.
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
