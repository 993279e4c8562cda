/*
 * Draws a text button that dismisses the password prompt held in askPw, raises PwPrompt.openNow
 * and switches to the profile tab.
 */
package com.rentetor.tracker

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.rentetor.tracker.ui.PwPrompt
import com.rentetor.tracker.ui.navigateTab

/** 关闭密码提示，并跳到 profile 页打开密码设置。 */
internal class AppNavPwButton(
    private val nav: NavHostController,
    private val askPw: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click first hides the prompt, then sets PwPrompt.openNow, and only then navigates,
        // so the flag is already true before the profile tab composes.
        TextButton(
            onClick = {
                askPw.value = false
                PwPrompt.openNow = true
                nav.navigateTab("profile")
            },
            content = { Text("在 Profile 设置打开") },
        )
    }
}
