/*
 * Shows the action buttons beside the birthday editor: an optional Clear that saves an empty
 * birthday through meScreenSave, and a Cancel that only resets edit to null.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MeScreenBirthdayRow(
    user: User,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    edit: MutableState<String?>,
) {
    Row {
        // Clear appears only when a birthday is stored, so an empty value is never saved over an
        // already empty one.
        if (user.birthday.isNotBlank()) {
            TextButton(
                onClick = {
                    meScreenSave(
                        scope,
                        busy,
                        msg,
                        context,
                        edit,
                        "birthday",
                        "",
                    )
                },
            ) { Text(L("清除", "Clear"), color = LocalAppColors.current.smoothHi) }
        }
        // Cancel calls no save and leaves busy and msg untouched; it only sets edit back to null.
        TextButton(onClick = { edit.value = null }) {
            Text(L("取消", "Cancel"), color = LocalAppColors.current.wetHi)
        }
    }
}
