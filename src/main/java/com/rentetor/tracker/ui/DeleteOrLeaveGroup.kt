/*
 * Deletes the group when the caller owns it, otherwise leaves it, and on success tidies up the
 * local state.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState

internal suspend fun deleteOrLeaveGroup(
    owner: Boolean,
    group: Group,
    ctx: Context,
    groups: MutableState<List<Group>?>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
    runCatching { if (owner) Api.deleteGroup(group.id) else Api.leaveGroup(group.id) }
        .onSuccess {
            // Stops the running group session only when it is in this group's room, matched by
            // code.
            if (GroupState.ui.value.room == group.code) GroupService.leave(ctx)
            GroupPrefs.forgetLastGroup(ctx, group.code)
            // Drops the group from the cached list at once; a null list stays null.
            groups.value = groups.value?.filter { it.id != group.id }
            reload.intValue += 1
        }
        .onFailure { err.value = it.message }
}
