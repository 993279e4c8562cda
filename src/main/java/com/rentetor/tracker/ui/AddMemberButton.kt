/*
 * Shows a "+" text button that, when clicked, launches a coroutine in the caller's scope to add
 * the user to the group through Api. It then writes either a confirmation or the error text into
 * msg for the caller to display.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AddMemberButton(scope: CoroutineScope, group: Group, user: User, msg: MutableState<String?>) {
    TextButton(onClick = {
        scope.launch {
            // runCatching turns any exception from the call into the onFailure branch, so a
            // failure sets msg instead of ending the coroutine. The exception message may be null,
            // which msg allows.
            runCatching { Api.addToGroup(group.id, user.id) }.onSuccess {
                msg.value = L("已把 ${user.nickname} 拉进群", "${user.nickname} added to the group")
            }.onFailure { msg.value = it.message }
        }
    }) { Text("+") }
}
