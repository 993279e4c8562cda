/*
 * Builds a lesson header row: the coach's avatar on the left and, to its right, three stacked
 * lines giving the title, the place and date, and the lesson state. Each string is passed to L
 * with a Chinese and an English form. The title depends on whether the viewer is the coach.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.CourseInfo
import com.rentetor.tracker.account.CourseLive
import com.rentetor.tracker.util.L

@Composable
fun ColumnScope.CourseHeaderContent(live: CourseLive, isCoach: Boolean, info: CourseInfo) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // When the coach name is blank, "?" is passed as the label, so the avatar never gets an
        // empty name.
        AvatarImage(live.coachAvatar, live.coachName.ifBlank { "?" }, 52.dp)
        // The weight(1f) makes the text column take whatever width is left after the 52dp avatar
        // and the 14dp start padding.
        Column(Modifier.padding(start = 14.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(L(if (isCoach) "我的课程" else "${live.coachName} 教练的课程", if (isCoach) "My lesson" else "Lesson with ${live.coachName}"),
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Blank parts are dropped before joining, so the separator never dangles. For example,
            // resort "X" with a blank courseDate result shows just "X", and two blank parts show
            // an empty line.
            Text(listOf(info.resortName, courseDate(info.date)).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium)
            // The branches are checked in order. A live lesson wins over any status; otherwise
            // "sent", then "draft", are matched exactly, and any other status value falls through
            // to the finished message.
            Text(
                if (info.live) L("上课中 ⛷️ · ${hhmm(info.start)} 开课", "In progress ⛷️ · started ${hhmm(info.start)}")
                else if (info.status == "sent") L("课后总结已发出 📘", "Summary sent 📘")
                else if (info.status == "draft") L("课后总结已生成 ✍️", "Summary ready ✍️")
                else L("已下课 👋", "Lesson finished 👋"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
