package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rentetor.tracker.account.DraftExt
import com.rentetor.tracker.account.SkillItem
import com.rentetor.tracker.util.L

/**
 * Every constructor value is a reference to state held outside the card, mostly keyed by ext.key,
 * so edits made here write directly into that shared state.
 */
internal class CourseSummaryEditCardContent(
    private val ext: DraftExt,
    private val texts: SnapshotStateMap<String, String>,
    private val isBoard: Boolean,
    private val levels: SnapshotStateMap<String, Map<String, Int>>,
    private val boardState: MutableState<List<SkillItem>>,
    private val skiState: MutableState<List<SkillItem>>,
    private val boardFor: SnapshotStateMap<String, Boolean>,
    private val manageForState: MutableState<Boolean?>,
    private val addForState: MutableState<Boolean?>,
    private val lastGen: SnapshotStateMap<String, String>,
    private val askReplaceState: MutableState<Pair<String, String>?>,
) {
    @Composable
    fun ColumnScope.OutlinedCardContent() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The heading's suffix depends on ext.hasEmail, marking whether this profile will get
            // the summary email.
            Text(ext.name + if (ext.hasEmail) L("（会收到邮件）", " (gets an email)")
                else L("（没有邮箱，收不到总结）", " (no email)"),
                fontWeight = FontWeight.Bold
            )
            // A profile with no entry shows an empty field, and typing creates the entry; pasted
            // text over 2000 characters keeps only its first 2000.
            OutlinedTextField(
                value = texts[ext.key].orEmpty(),
                // Course context is capped at 2000 characters per profile.
                onValueChange = { texts[ext.key] = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(L("给 ${ext.name} 的课程上下文（每人单独存）", "Course context for ${ext.name} (saved per profile)")) },
                minLines = 2,
            )
            // isBoard picks which skill list, board or ski, the picker offers.
            val pool = if (isBoard) boardState.value else skiState.value
            // A profile with no saved levels gets an empty map, so the picker always receives a
            // non-null map.
            val profLevels = levels[ext.key] ?: emptyMap()
            // Callbacks in order: store this profile's board flag, cycle one named skill's level
            // in levels, then open manage or add, both of which record isBoard in their state.
            SkillPicker(isBoard, pool, profLevels,
                { b -> boardFor[ext.key] = b },
                { name -> cycle(levels, ext.key, name) },
                { manageForState.value = isBoard },
                { addForState.value = isBoard })
            AutoWriteButton {
                // Uses this profile's key and the card's isBoard, with the same shared maps and
                // states the field and picker above read.
                autoWrite(levels, texts, lastGen, boardState, skiState, askReplaceState, ext.key, isBoard, null, null, false)
            }
        }
    }

}
