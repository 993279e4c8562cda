/*
 * Leaves the group, or deletes it when the caller is the owner, and then clears the local room and
 * saved last group before closing.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState

internal suspend fun leaveOrDeleteGroup(
    group: Group,
    ctx: Context,
    onDismiss: () -> Unit,
    isOwner: Boolean,
    msgState: MutableState<String?>,
    confirmLeaveState: MutableState<Boolean>,
) {
    // On a failed call the error message is shown and the prompt closed. The early return skips
    // all local cleanup and onDismiss.
    try {
        if (isOwner) Api.deleteGroup(group.id) else Api.leaveGroup(group.id)
    } catch (e: Throwable) {
        msgState.value = e.message
        confirmLeaveState.value = false
        return
    }
    // 当前正在这个群的房间里，先退出
    if (GroupState.ui.value.room == group.code) {
        // Leaves only when the current room matches this group's code.
        GroupService.leave(ctx)
    }
    GroupPrefs.forgetLastGroup(ctx, group.code)
    confirmLeaveState.value = false
    onDismiss()
}
