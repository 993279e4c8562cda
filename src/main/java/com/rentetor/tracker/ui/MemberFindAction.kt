/*
 * Click handler for a member row that records which member to find.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.group.Member

internal class MemberFindAction(
    private val member: Member,
    private val ui: GroupUi,
    private val findId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectMember()
    }

    private fun selectMember() {
        // Your own row is ignored; any other member's id is passed to setFindId.
        if (member.id != ui.myId) setFindId(findId, member.id)
    }
}
