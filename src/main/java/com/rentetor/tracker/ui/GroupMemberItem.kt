/*
 * Composes one member row of a list, reading the shared clock and area states and giving MemberRow
 * a remembered click action.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentetor.tracker.group.GroupGeo
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.group.Member

class GroupMemberItem(
    private val items: List<Member>,
    private val ui: GroupUi,
    private val nowState: MutableLongState,
    private val areaState: MutableState<GroupGeo.Area?>,
    private val findIdState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The parameter it is the row index and must be within items.
        val m = items.get(it)
        val ms = nowValue(nowState)
        val area = areaValue(areaState)
        // Rebuilt only when the member or ui changes; findIdState is not a key, so a swapped state
        // object would not reach an action that already exists.
        val onClick = remember(m, ui) { MemberFindAction(m, ui, findIdState) }
        MemberRow(m, ui, ms, area, onClick)
    }
}
