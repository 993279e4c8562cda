package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.account.User
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** A member's row end in the manage dialog: owner badge, mute toggle (owner only), report/block. */
@Composable
fun RowScope.MemberRowContent(
    m: User, group: Group, isOwner: Boolean, scope: CoroutineScope, muted: MutableState<Set<String>>,
    msgState: MutableState<String?>, reportState: MutableState<SafetyTarget?>, blockState: MutableState<SafetyTarget?>,
) {
    if (m.id == group.owner) Text(L("群主", "Owner"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
    if (m.id == Api.me.value?.id) return
    if (isOwner) {
        val now = m.id in muted.value
        TextButton(onClick = {
            scope.launch {
                runCatching { Api.setMuted(group.id, m.id, !now) }
                    .onSuccess { muted.value = it.muted.toSet() }.onFailure { msgState.value = it.message }
            }
        }) { MuteButtonText(now)(this) }
    }
    SafetyMenuButton(m.id, m.nickname, onReport = { reportState.value = it }, onBlock = { blockState.value = it })
}

/** A friend not yet in the group, with the button that adds them. */
@Composable
fun InviteRowContent(scope: CoroutineScope, group: Group, u: User, msgState: MutableState<String?>) =
    AddMemberButton(scope, group, u, msgState)

/** Renames the group to the name typed in the manage dialog. */
suspend fun ReportGroupAction(group: Group, nameState: MutableState<String>, msgState: MutableState<String?>) =
    coroutineScope { renameGroup(this, group, nameState, msgState) }

@Composable
fun RenameButtonLabel() = Text(L("改名", "Rename"))

@Composable
fun RowScope.LeaveButtonLabel(isOwner: Boolean) = GroupActionLabel(isOwner)

/**
 * A group picked from the list is entered as by the card's Enter button: the server and nickname
 * are saved, and a switch away from another live room is confirmed first.
 */
@Suppress("UNCHECKED_CAST")
fun onGroupSelected(
    context: Context, ui: GroupUi, action: Function2<*, *, *>, server: MutableState<*>, me: State<*>,
    name: MutableState<*>, switching: MutableState<*>, group: Group,
) {
    GroupPrefs.save(context, (server.value as String).trim(), ((me.value as User?)?.nickname ?: name.value as String).trim())
    if (ui.active && ui.room != group.code) (switching as MutableState<Group?>).value = group
    else (action as (String, String) -> Unit)(group.code, group.name)
}
