package com.rentetor.tracker.group

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-wide live view of the group feature. */
object GroupState {
    /**
     * Only this module can push new values; outside code reads through the read-only ui.
     */
    internal val mutable = MutableStateFlow(GroupUi())
    val ui: StateFlow<GroupUi> = mutable

    /** Push-to-talk pressed (true) or released (false); handed to the running service. */
    fun talk(on: Boolean) {
        val s = GroupService.instance ?: return
        if (on) s.talkDown() else s.talkUp()
    }
}
