package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.CourseComment
import com.rentetor.tracker.account.CourseSum
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L

/** 学员头：颜色点 + 头像 + 昵称（+ 已认证）。 */
@Composable
internal fun StudentHead(name: String, avatar: String?, color: Int, verified: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.size(10.dp).background(courseColor(color), CircleShape))
        Spacer(Modifier.width(8.dp))
        AvatarImage(avatar, name, 36.dp)
        Text(name, Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold)
        if (verified) Text(L("已认证 ✓", "Verified ✓"), style = MaterialTheme.typography.labelSmall, color = AppGreen)
    }
}

/** 数据表：学员 / 教练 /（有上次时）比上次。 */
@Composable
internal fun SumTable(sum: CourseSum?, coachSum: CourseSum?, diff: CourseSum?, prevDate: String) {
    if (sum == null) {
        Text(L("这节课没有轨迹数据", "No track data for this lesson"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    val rows = listOf<Pair<String, (CourseSum) -> String>>(
        L("趟数", "Runs") to { "${it.runs.toInt()}" },
        L("落差", "Vertical") to { Fmt.m(it.verticalM) },
        L("距离", "Distance") to { Fmt.km(it.distanceM) },
        L("最高速", "Top speed") to { "%.1f km/h".format(it.maxKmh) },
        L("时长", "Time") to { Fmt.duration((it.durationS * 1000).toLong()) },
    )
    val head = listOfNotNull("", L("学员", "Student"), coachSum?.let { L("教练", "Instructor") },
        diff?.let { L("比上次", "vs last") + if (prevDate.isBlank()) "" else " ($prevDate)" })
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SumRow(head, FontWeight.Bold)
        for ((label, f) in rows) SumRow(listOfNotNull(label, f(sum), coachSum?.let(f), diff?.let { signed(f(it)) }), null)
    }
}

@Composable
private fun SumRow(cells: List<String>, weight: FontWeight?) {
    Row(Modifier.fillMaxWidth()) {
        cells.forEach { Text(it, Modifier.weight(1f), fontWeight = weight, style = MaterialTheme.typography.bodySmall) }
    }
}

private fun signed(v: String) = if (v.startsWith("-") || v.none { it in '1'..'9' }) v else "+$v"

/** 教练评语 + 技能进度（0 未掌握 / 1 练习中 / 2 已掌握）。 */
@Composable
internal fun CommentView(comment: CourseComment?, skillLabels: Map<String, String>) {
    if (comment == null) return
    if (comment.text.isNotBlank()) Text(comment.text, style = MaterialTheme.typography.bodyMedium)
    comment.skills.forEach { (key, lv) ->
        val level = when (lv) { 2 -> L("已掌握", "Mastered"); 1 -> L("练习中", "Practising"); else -> L("待加强", "Not yet") }
        Text("${skillLabels[key] ?: key} · $level", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
    }
}

internal val AppGreen = Color(0xFF2E9E57)
