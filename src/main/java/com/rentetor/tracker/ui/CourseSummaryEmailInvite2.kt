/*
 * Builds the body of an email invite card as a composable lambda with a ColumnScope receiver, for
 * a caller to place in its own layout. The caller owns both MutableState flags, and the buttons
 * write to them so the caller can react to a dismissal or an open request.
 */
package com.rentetor.tracker.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.util.L

// Content of the email invite card: a prompt plus buttons to dismiss the invite or open the form.
internal fun EmailInviteForm(
    prefs: SharedPreferences,
    dismissedState: MutableState<Boolean>,
    openState: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = Composable@ {
    // Property delegation makes each assignment below write straight into the caller's state, so
    // readers of that state recompose.
    var emailInviteDismissed by dismissedState
    var emailInviteOpen by openState

    return@Composable Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L("留个邮箱，把这份总结也存一份到邮箱 ✉️", "Leave an email and we'll keep a copy of this summary in your inbox ✉️"))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Dismissal is also saved under emailInviteDone with apply, which writes
            // asynchronously, so it outlives this composition's state.
            TextButton(onClick = { emailInviteDismissed = true; prefs.edit().putBoolean("emailInviteDone", true).apply() }) { Text(L("不了", "No thanks")) }
            // Opening only flips the shared flag; unlike dismissal, nothing is persisted here.
            TextButton(onClick = { emailInviteOpen = true }) { Text(L("给邮箱", "Save my email")) }
        }
    }
}
