/*
 * Renders a single text button that follows the group UI state. While a group is active, it calls
 * GroupService.leave with the navigation context; otherwise it navigates to the "record" route.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.util.L

class GroupScreenButtonContent(private val nav: NavController, private val uiState: State<GroupUi>) {
    @Composable operator fun invoke() {
        // Reading uiState.value during composition means a change to the state recomposes this
        // button and swaps its action.
        if (uiState.value.active) {
            TextButton(onClick = { GroupService.leave(nav.context) }) {
                Text(L("离开", "Leave"))
            }
        } else {
            TextButton(onClick = { nav.navigate("record") }) {
                Text(L("开始建群", "Create group"))
            }
        }
    }
}
