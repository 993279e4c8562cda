/*
 * Builds the scrollable body of a group management dialog from one group, the caller's owner flag
 * and a list of users who can be invited. Every piece of editable state lives in MutableStates the
 * caller passes in, so it outlasts recomposition and the caller can read it too. Members come
 * first, then invite rows and a rename field for the owner (others see a short note), then any
 * message in msgState, then a leave button. That button only sets confirmLeaveState, the same kind
 * of flag that leaveOrDeleteGroup later resets.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: each MutableState is read or written in place, so several callers
 * holding the same states see the same values.
 */
internal class GroupManageDialogContent(
    private val group: Group,
    private val isOwner: Boolean,      // 创建者才能拉人和改群名
    private val notIn: List<User>,     // 可拉入的好友（已去掉群成员）
    private val scope: CoroutineScope,
    private val msgState: MutableState<String?>,
    private val reportState: MutableState<SafetyTarget?>,
    private val blockState: MutableState<SafetyTarget?>,
    private val nameState: MutableState<String>,
    private val confirmLeaveState: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance can be called like a composable function, e.g. content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            content = {
                SectionTitle(L(
                    "\u6210\u5458\uFF08" + group.members.size + "\uFF09",
                    "Members (" + group.members.size + ")",
                ))
                val muted = remember(group.id, group.muted) { mutableStateOf(group.muted.toSet()) }
                for (m in group.members) {
                    // The muted set above is rebuilt only when group.id or group.muted changes, so
                    // local edits survive recomposition. One state object is shared by every
                    // member row.
                    UserRow(m) {
                        MemberRowContent(m, group, isOwner, scope, muted, msgState, reportState, blockState)
                    }
                }
                if (isOwner && notIn.isNotEmpty()) {
                    // The header and rows appear only for the owner with at least one invitable
                    // user, so an empty notIn shows no section.
                    SectionTitle(
                        L(
                            "\u62C9\u597D\u53CB\u8FDB\u7FA4",
                            "Add friends to the group",
                        ),
                    )
                    for (u in notIn) {
                        UserRow(u) {
                            InviteRowContent(scope, group, u, msgState)
                        }
                    }
                }
                if (isOwner) {
                    SectionTitle(L(
                        "\u9891\u9053\u540D\u79F0",
                        "Channel name",
                    ))
                    // Remembered so the same requester stays attached to the text field across
                    // recompositions.
                    val focus = remember { FocusRequester() }
                    // The field takes the remaining width and the button sits at the end. Typing
                    // past 30 characters keeps only the first 30, so a 40-character paste is cut
                    // to 30. Rename is enabled only for a non-blank name that differs from
                    // group.name, so "  " or the current name leaves it disabled.
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            OutlinedTextField(
                                value = nameState.value,
                                onValueChange = fun(s: String) {
                                    // 群名最多 30 个字符
                                    nameState.value = s.take(30)
                                },
                                modifier = androidx.compose.ui.Modifier.weight(1.0f)
                                    .then(androidx.compose.ui.Modifier.focusRequester(focus)),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                singleLine = true,
                            )
                            val dirty = !nameState.value.isBlank()
                                    && nameState.value != group.name
                            TextButton(
                                onClick = fun() {
                                    // Launching in the passed scope lets the click handler return
                                    // at once, while nameState and msgState are handed over for
                                    // the launched work.
                                    scope.launch {
                                        ReportGroupAction(group, nameState, msgState)
                                    }
                                },
                                enabled = dirty,
                                content = { RenameButtonLabel() },
                            )
                        },
                    )
                } else {
                    // Shown in place of the invite and rename controls whenever isOwner is false.
                    Text(
                        text = L(
                            "\u53EA\u6709\u7FA4\u4E3B\u80FD\u62C9\u4EBA\u548C\u6539\u7FA4\u540D\u3002",
                            "Only the owner can add people or rename the group.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                val msg = msgState.value
                if (msg != null) {
                    // Appears whenever msgState holds text, such as an error message that
                    // leaveOrDeleteGroup writes. The leave button below only asks for
                    // confirmation.
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                TextButton(
                    onClick = fun() { confirmLeaveState.value = true },
                    content = { LeaveButtonLabel(isOwner) },
                )
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        )
    }
}
