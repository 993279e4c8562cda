/*
 * Renders one group's card inside the caller's ColumnScope, built from a Group snapshot and the
 * current user state. The card changes nothing about the group itself: its two buttons write into
 * MutableStates that the caller owns, or call the supplied joinGroup callback. The caller must
 * invoke the operator extension from within a ColumnScope, as Column content, for the weighted
 * children to lay out.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.account.User
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.util.L

/**
 * Every state field is shared with the caller, so assigning managing or switching here is how this
 * card hands a choice back to the surrounding screen.
 */
class GroupSetupColumnContent(
    private val group: Group,
    private val controller: NavController,
    private val context: Context,
    private val me: State<User?>,
    private val ui: GroupUi,
    private val joinGroup: (String, String) -> Unit,
    private val managing: MutableState<Group?>,
    private val server: MutableState<String>,
    private val name: MutableState<String>,
    private val switching: MutableState<Group?>,
) {
    // 群卡片内容：名称、成员头像、在线人数及操作按钮。
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(group.name, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // The QR shortcut appears only when course is blank, and it navigates using the
                // group id rather than its code.
                if (group.course.isBlank()) IconButton(onClick = { controller.navigate(Routes.groupQr(group.id)) }, modifier = Modifier.size(36.dp)) { Icon(Icons.Default.QrCode, L("群二维码", "Group QR"), Modifier.size(18.dp)) }
            }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // At most eight avatars are drawn, but the count uses the full member list, so
                // twelve members show eight avatars and "12".
                group.members.take(8).forEach { AvatarImage(it.avatar, it.nickname, 28.dp, Modifier.padding(end = 4.dp)) }
                Text(L("  ${group.members.size} 人", "  ${group.members.size}"), style = MaterialTheme.typography.bodySmall)
                // The weighted spacer pushes the online label to the row's right edge.
                Spacer(Modifier.weight(1f))
                // The label is hidden whenever online is zero or negative.
                if (group.online > 0) Text(L("🟢 ${group.online} 人在线", "🟢 ${group.online} online"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // With no signed-in user the comparison is against null, so owner is false and the
                // button reads Members.
                val owner = group.owner == me.value?.id
                OutlinedButton(
                    onClick = {
                        managing.value = group
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(if (owner) L("管理群", "Manage") else L("群成员", "Members"))
                }
                Button(
                    onClick = {
                        GroupPrefs.save(context, server.value.trim(), (me.value?.nickname ?: name.value).trim())
                        if (ui.active && ui.room != group.code) switching.value = group else joinGroup(group.code, group.name)
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(L("进入群", "Enter"))
                }
            }
        }
    }
}
