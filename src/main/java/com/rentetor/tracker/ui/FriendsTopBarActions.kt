/*
 * Adds top-bar actions to a row. One button always navigates to the "group" route, and the other
 * leads to "addFriend".
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.rentetor.tracker.account.User

class FriendsTopBarActions(
    private val nav: NavController,
    private val meDelegate: State<User?>,
) {
    @Composable
    operator fun invoke(tabTopBar: RowScope) {
        TextButton(onClick = { nav.navigate("group") }) { Text("组队") }
        // The second button appears only while meDelegate holds a user. Reading .value here makes
        // the row recompose when that changes.
        if (meDelegate.value != null) {
            TextButton(onClick = { nav.navigate("addFriend") }) { Text("加好友") }
        }
    }
}
