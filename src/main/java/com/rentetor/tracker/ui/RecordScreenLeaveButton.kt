/*
 * Provides the confirm button of the leave-group prompt, which closes the prompt through the
 * caller's shared state and then leaves.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.group.GroupService

// 退出小队的确认按钮：关闭询问并离开小队
@Composable
internal fun LeaveButton(ctx: Context, askLeave: MutableState<Boolean>) {
    TextButton(onClick = {
        askLeave.value = false
        GroupService.leave(ctx)
    }) { Text("退出") }
}
