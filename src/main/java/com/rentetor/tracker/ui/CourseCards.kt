package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.account.CourseRecord
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L

/** A course's start time as HH:mm; blank when the start is not known (0). */
internal fun courseClock(start: Long): String = if (start > 0) Fmt.hm(start) else ""

private fun seenPrefs(ctx: Context) = ctx.getSharedPreferences("course", Context.MODE_PRIVATE)

/** Remembers that the student has opened the sent summary of course [id]. */
internal fun markSummarySeen(ctx: Context, id: String) {
    val p = seenPrefs(ctx)
    p.edit().putStringSet("summarySeen", p.getStringSet("summarySeen", emptySet())!! + id).apply()
}

internal fun summarySeen(ctx: Context, id: String) = id in seenPrefs(ctx).getStringSet("summarySeen", emptySet())!!

/** Home's course cards: the coach's lessons waiting for a summary, and the student's sent summaries not yet opened. */
internal fun homeCourseCards(ctx: Context, all: List<CourseRecord>) =
    all.filter { if (it.role == "coach") it.status == "draft" else it.status == "sent" && !summarySeen(ctx, it.id) }

/** One course card: the coach, the day and place, and the button that opens the summary or the course. */
@Composable
internal fun CoachCourseContent(host: Boolean, nav: NavController, c: CourseRecord, ctx: Context,
                                courseCards: MutableState<List<CourseRecord>>, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AvatarImage(c.coachAvatar, c.coachName, 40.dp)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(if (host) L("${c.date} 的课 · ${c.students} 名学员", "Lesson ${c.date} · ${c.students} students")
                else L("${c.coachName} 教练的课 · ${c.date}", "Lesson with ${c.coachName} · ${c.date}"),
                color = Color.White, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(subtitle, color = Color(0x99FFFFFF), fontSize = 12.sp)
            c.sum?.let { s ->
                Text(L("${s.runs.toInt()} 趟 · 落差 ${Fmt.m(s.verticalM)} · ${Fmt.km(s.distanceM)}",
                    "${s.runs.toInt()} runs · ${Fmt.m(s.verticalM)} vertical · ${Fmt.km(s.distanceM)}"),
                    color = Color(0xCCFFFFFF), fontSize = 12.sp)
            }
        }
        TextButton(onClick = CourseCardClick(host, nav, c, ctx, courseCards)) {
            Text(when {
                !host -> L("查看课程", "Open lesson")
                c.status == "sent" -> L("查看总结", "View summary")
                else -> L("写总结", "Write summary")
            })
        }
    }
}
