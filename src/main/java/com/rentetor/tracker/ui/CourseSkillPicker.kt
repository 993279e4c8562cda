package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.CourseSum
import com.rentetor.tracker.account.SkillItem
import com.rentetor.tracker.coach.CoachComment
import com.rentetor.tracker.util.L

/** Marks for the levels 0 (needs practice), 1 (improving) and 2 (mastered). */
private val LEVEL_MARKS = listOf("○", "◐", "●")

/** Ski/snowboard switch and the skill chips; a tap on a chip moves its level on by [cycle]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SkillPicker(
    manage: Boolean, items: List<SkillItem>, levels: Map<String, Int>,
    onEditable: (Boolean) -> Unit, onCycle: (String) -> Unit,
    onManageSkills: () -> Unit, onAddToBoard: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FilterChip(!manage, { onEditable(false) }, label = { Text(L("双板", "Ski")) })
        FilterChip(manage, { onEditable(true) }, label = { Text(L("单板", "Snowboard")) })
        TextButton(onManageSkills) { Text(L("管理技能", "Manage skills")) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (s in items) if (!s.hidden) {
            val lv = levels[s.key]
            FilterChip(lv != null, { onCycle(s.key) }, label = { Text(s.label + (lv?.let { " " + LEVEL_MARKS[it] } ?: "")) })
        }
        AssistChip(onAddToBoard, label = { Text(L("+ 技能", "+ Skill")) })
    }
    Text(L("点技能切换：○ 还需练习 → ◐ 有进步 → ● 已掌握", "Tap a skill: ○ needs practice → ◐ improving → ● mastered"),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun AutoWriteButton(onClick: () -> Unit) {
    OutlinedButton(onClick) { Text(L("按技能自动写点评", "Write notes from the skills")) }
}

/** No mark → 0 → 1 → 2 → no mark, for skill [name] of profile [key]. */
internal fun cycle(levels: SnapshotStateMap<String, Map<String, Int>>, key: String, name: String) {
    val m = levels[key].orEmpty()
    levels[key] = when (val lv = m[name]) { null -> m + (name to 0); 2 -> m - name; else -> m + (name to lv + 1) }
}

/**
 * Writes notes for [userId] from its skill levels. An empty field, or one still holding the last
 * written notes, is filled at once; text the coach typed is only replaced after asking ([askReplace]).
 */
internal fun autoWrite(
    levels: SnapshotStateMap<String, Map<String, Int>>, texts: SnapshotStateMap<String, String>,
    lastGen: SnapshotStateMap<String, String>, board: MutableState<List<SkillItem>>, ski: MutableState<List<SkillItem>>,
    askReplace: MutableState<Pair<String, String>?>, userId: String, isBoard: Boolean,
    sum: CourseSum?, diff: CourseSum?, prevLabelUnknown: Boolean,
) {
    val gen = CoachComment.generate(if (isBoard) board.value else ski.value, levels[userId].orEmpty(), sum, diff, prevLabelUnknown).take(2000)
    val cur = texts[userId].orEmpty()
    if (cur.isBlank() || cur == lastGen[userId]) { texts[userId] = gen; lastGen[userId] = gen } else askReplace.value = userId to gen
}
