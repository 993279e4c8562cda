/*
 * Draws the chat top-bar actions: a profile button and a report/block menu. Both actions need a
 * non-null other. The menu's two callbacks store the chosen SafetyTarget in reportTarget or
 * blockTarget.
 */
package com.rentetor.tracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.User

/** 聊天顶栏操作：进入对方主页，以及举报/拉黑菜单。 */
internal class ChatScreenActions(
    private val other: User?,
    private val nav: NavController,
    private val id: String,
    private val reportTarget: MutableState<SafetyTarget?>,
    private val blockTarget: MutableState<SafetyTarget?>,
) {
    @Composable
    operator fun invoke() {
        // 对方存在时可进入其个人主页。
        if (other != null) TextButton(onClick = { nav.navigate(Routes.user(id)) }) {
            Icon(Icons.Default.Person, contentDescription = null)
        }
        // 官方账号及官方会话不显示举报/拉黑。
        val inOfficial = id == Api.OFFICIAL_ID
        // The menu needs all three checks to pass, so an official user or the official
        // conversation hides it even when other is loaded.
        if (other != null && !other.official && !inOfficial) {
            SafetyMenuButton(id, other.nickname, { reportTarget.value = it }, { blockTarget.value = it })
        }
    }
}
