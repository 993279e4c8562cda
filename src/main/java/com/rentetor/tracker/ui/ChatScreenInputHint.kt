/*
 * Picks the input placeholder. The add-friend notice appears only when info has loaded and canSend
 * is false. While info is null, the generic prompt shows.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L

/** 聊天输入框提示文本；[info] 已加载且不能发送时提示先加好友。 */
@Composable
internal fun ChatScreenInputHint(canSend: Boolean, info: MutableState<Pair<User, String>?>) {
    Text(if (info.value != null && !canSend)
        L("加为好友后才能发消息", "Add as a friend to send messages") else L("说点什么…", "Say something…"))
}
