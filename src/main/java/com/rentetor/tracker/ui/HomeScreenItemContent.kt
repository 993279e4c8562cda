/*
 * Composable body for one lazy-list item on the home screen: a tappable sheet card that opens the
 * group route, then course buttons shown only when the group has a non-blank course. Everything
 * shown comes from the State holders passed in, so the content is rebuilt when they change. The
 * end-course button only writes the course into askEndCourseState.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.account.User
import com.rentetor.tracker.group.GroupUi

class HomeScreenItemContent(
    private val groupState: State<GroupUi>,
    private val nav: NavController,
    private val meState: State<User?>,
    private val askEndCourseState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val g: GroupUi = groupState.value
        val group: Group? = g.group
        val course: String? = group?.course
        // A missing group, a null course and a course made only of spaces all count as no course,
        // so a course of "  " gives false.
        val hasCourse: Boolean = course != null && !course.isBlank()
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // homeSheetContent gets hasCourse, computed before the Column, together with the group
            // state itself.
            SheetCard(
                background = Color(0x1F3C6BFF),
                borderColor = Color(0x332E6BFF),
                onClick = { nav.navigate("group") },
                content = {
                    homeSheetContent(hasCourse, groupState)
                },
            )
            // The group is read again here instead of reusing g, and the buttons below depend only
            // on this second read.
            val g2: GroupUi = groupState.value
            val group3: Group? = g2.group
            val course2: String? = group3?.course
            val hasCourse2: Boolean = course2 != null && !course2.isBlank()
            if (hasCourse2) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = { nav.navigate("course/${group3!!.course}") },
                        content = { Text("Open course") },
                    )
                    // The !! here cannot fail, because hasCourse2 is only true when group3 is
                    // non-null.
                    val owner: String? = group3!!.owner
                    val me: User? = meState.value
                    // Only the group owner may end the running course
                    val isOwner: Boolean = owner == me?.id
                    if (isOwner) {
                        TextButton(
                            onClick = { askEndCourseState.value = group3.course },
                            content = { Text("End course") },
                        )
                    }
                }
            }
        }
    }
}
