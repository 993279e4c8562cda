/*
 * Bundles a context, a group UI, an action and four Compose states into one (Group) -> Any? value,
 * so a group pick can be passed around as a plain function.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.group.GroupUi

class GroupSelectAction(
    val context: Context,
    val ui: GroupUi,
    val action: Function2<*, *, *>,
    val firstState: MutableState<*>,
    val readState: State<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
) : (Group) -> Any? {
    override fun invoke(group: Group): Any? {
        // Forwards every captured value in constructor order, with the chosen group last, and
        // returns whatever onGroupSelected returns.
        return onGroupSelected(context, ui, action, firstState, readState, secondState, thirdState, group)
    }
}
