/*
 * Lists the signed-in user's groups, lets them join by code or create a group, and opens the card,
 * switch and manage dialogs for a chosen group. The group list is fetched from Api whenever the
 * reload counter or the signed-in id changes; joining, creating and closing the manage dialog all
 * bump that counter. Local states record which group is being managed or switched to and whether
 * the create dialog is open, and the dialogs at the end read them. Confirming a switch leaves the
 * current room through GroupService before joining the chosen group.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.account.User
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch

/** 频道（群）列表与管理：建群、按群号加入、进入、管理成员、改名、退出/解散。 */
@Composable
fun ChannelListScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = Api.me.collectAsState()
    val ui = GroupState.ui.collectAsState()
    // Null means not loaded yet; it is treated as an empty list below.
    val groups = remember { mutableStateOf<List<Group>?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    // The server address and display name start from GroupPrefs, and edits here change only this
    // local state.
    val server = remember { mutableStateOf(GroupPrefs.server(ctx)) }
    val name = remember { mutableStateOf(GroupPrefs.name(ctx)) }
    val managing = remember { mutableStateOf<Group?>(null) }
    val switching = remember { mutableStateOf<Group?>(null) }
    val creating = remember { mutableStateOf(false) }
    val gname = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(ChannelSort.NAME) }
    // After a successful join, the screen navigates to the room.
    val joinGroup = rememberGroupJoiner(onJoined = { nav.navigate(Routes.ROOM) })
    // Also keyed on the user id, so signing in loads groups. While signed out nothing is fetched
    // and the old list stays, and a successful load clears any error.
    LaunchedEffect(reload.intValue, me.value?.id) {
        if (me.value != null) runCatching { Api.groups() }.onSuccess { groups.value = it; err.value = null }.onFailure { err.value = it.message }
    }
    val select = GroupSelectAction(ctx, ui.value, joinGroup, server, me, name, switching)
    val list = (groups.value ?: emptyList()).let { l ->
        when (sort.value) {
            ChannelSort.NAME -> l.sortedBy { it.name }
            // Groups whose owner is not among the members get an empty nickname and so sort first.
            ChannelSort.OWNER -> l.sortedBy { g -> g.members.firstOrNull { it.id == g.owner }?.nickname.orEmpty() }
            // Groups with the most members online come first.
            ChannelSort.ONLINE -> l.sortedByDescending { it.online }
        }
    }
    // The card is for the live room's group, else the last one entered, else the first.
    val current = list.firstOrNull { it.code == ui.value.room }
        ?: list.firstOrNull { it.code == GroupPrefs.lastGroup(ctx)?.first } ?: list.firstOrNull()

    Scaffold(topBar = { BackTopBar(L("频道", "Channels"), nav) { GroupScreenButtonContent(nav, ui)() } }) { pad ->
        LazyColumn(Modifier.padding(pad), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(server.value, { server.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(L("服务器地址", "Server address")) })
                    if (me.value == null) {
                        Text(L("登录后才能建群、加入群", "Sign in to create or join groups"))
                        Button(onClick = { nav.navigate(Routes.LOGIN) }) { Text(L("登录 / 注册", "Sign in / Register")) }
                    } else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Trimmed on every keystroke, so the code never holds spaces at either
                        // end.
                        OutlinedTextField(code.value, { code.value = it.trim() }, Modifier.weight(1f), singleLine = true,
                            label = { Text(L("群号", "Group code")) })
                        Button(onClick = {
                            scope.launch {
                                runCatching { Api.joinGroup(code.value) }
                                    .onSuccess { code.value = ""; err.value = null; reload.intValue += 1 }.onFailure { err.value = it.message }
                            }
                        }, enabled = code.value.isNotEmpty()) { Text(L("加入", "Join")) }
                        // Clears the name left from an earlier dialog before opening.
                        Button(onClick = { gname.value = ""; creating.value = true }) { Text(L("建群", "New group")) }
                    }
                    err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
            // Hidden while the list is empty, since current is then null.
            if (current != null) item {
                SectionTitle(L("群号 ${current.code}", "Group code ${current.code}"))
                Card(Modifier.padding(horizontal = 10.dp).fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    with(GroupSetupColumnContent(current, nav, ctx, me, ui.value, joinGroup, managing, server, name, switching)) { invoke() }
                }
            }
            // The sort chips appear only when there is something to sort.
            if (list.isNotEmpty()) item {
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ChannelSort.values().forEach { s ->
                        FilterChip(sort.value == s, { sort.value = s }, label = { Text(L(s.labelZh, s.labelEn)) })
                    }
                }
            }
            items(list.size, contentType = ChannelListItemType({ "group" }, list)) { i ->
                ChannelListItemContent(list, ctx, me, ui, { _, g -> select(g) }, switching, managing)(this, i)
            }
        }
    }

    if (creating.value) AlertDialog(
        onDismissRequest = { creating.value = false },
        title = { Text(L("建一个新群", "New group")) },
        text = {
            OutlinedTextField(gname.value, { gname.value = it.take(30) }, singleLine = true, label = { Text(L("群名", "Group name")) })
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { createGroupFromName(gname, creating, reload, err) } }, enabled = gname.value.isNotBlank()) {
                Text(L("建群", "Create"))
            }
        },
        dismissButton = { TextButton(onClick = { creating.value = false }) { Text(L("取消", "Cancel")) } },
    )
    switching.value?.let { g ->
        AlertDialog(
            onDismissRequest = { switching.value = null },
            text = { Text(L("离开当前频道，进入「${g.name}」？", "Leave the current channel and enter “${g.name}”?")) },
            confirmButton = {
                TextButton(onClick = { switching.value = null; GroupService.leave(ctx); joinGroup(g.code, g.name) }) { Text(L("切换", "Switch")) }
            },
            dismissButton = { TextButton(onClick = { switching.value = null }) { Text(L("取消", "Cancel")) } },
        )
    }
    // Closing the dialog bumps reload, so renames, member changes or leaving show in the list.
    managing.value?.let { g -> GroupManageDialog(g, me.value, { managing.value = null; reload.intValue += 1 }) }
}

/** The manage dialog of [g] with its report, block and leave/delete confirmations. */
@Composable
private fun GroupManageDialog(g: Group, me: User?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Compared with the signed-in id; the owner-only parts of the dialog depend on this flag.
    val isOwner = g.owner == me?.id
    // Keyed on the group id, so opening another group starts with no message and that group's own
    // name.
    val msg = remember(g.id) { mutableStateOf<String?>(null) }
    val report = remember { mutableStateOf<SafetyTarget?>(null) }
    val block = remember { mutableStateOf<SafetyTarget?>(null) }
    val nameState = remember(g.id) { mutableStateOf(g.name) }
    val confirmLeave = remember { mutableStateOf(false) }
    val friends = remember { mutableStateOf<List<User>>(emptyList()) }
    // Only an owner fetches friends, so only an owner gets invitees; a failed fetch leaves the
    // list empty.
    LaunchedEffect(g.id) { if (isOwner) runCatching { Api.friends().friends }.onSuccess { friends.value = it } }
    // Friends who are already members are left out.
    val notIn = friends.value.filter { f -> g.members.none { it.id == f.id } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${g.name} · ${g.code}") },
        text = { GroupManageDialogContent(g, isOwner, notIn, scope, msg, report, block, nameState, confirmLeave)() },
        confirmButton = { TextButton(onClick = onDismiss) { Text(L("关闭", "Close")) } },
    )
    // One confirmation serves both cases; isOwner decides which text is shown and what
    // leaveOrDeleteGroup does.
    if (confirmLeave.value) AlertDialog(
        onDismissRequest = { confirmLeave.value = false },
        text = { Row { OwnerActionText(isOwner) } },
        confirmButton = {
            TextButton(onClick = { scope.launch { leaveOrDeleteGroup(g, ctx, onDismiss, isOwner, msg, confirmLeave) } }) {
                with(GroupManageDialogActionText(isOwner)) { invoke() }
            }
        },
        dismissButton = { TextButton(onClick = { confirmLeave.value = false }) { Text(L("取消", "Cancel")) } },
    )
    // The report and block dialogs open when a target is set and clear it on dismiss.
    report.value?.let { ReportDialog(it, onDismiss = { report.value = null }) }
    block.value?.let { BlockConfirmDialog(it, onDismiss = { block.value = null }) }
}
