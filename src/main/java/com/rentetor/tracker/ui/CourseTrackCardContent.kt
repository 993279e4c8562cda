/*
 * Renders one track card as a receiver extension on CourseTrackCard. It combines the track with an
 * optional student record and prefers the student's values when both exist. Comment text and skill
 * levels live in maps keyed by track.userId, and autoWrite receives those same maps. The isBoard
 * flag picks the skill list and is also what the manage and add callbacks record.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Содержимое одной карточки трека: шапка ученика, таблица счётчиков,
 * поле комментария к треку, пикер навыков и кнопка автозаполнения.
 */
@Composable
internal fun CourseTrackCard.content() {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val studentName = track.nickname
        val studentAvatar = track.avatar
        val studentColor = track.color
        // Only an explicit true counts, so a null flag on either side is treated as false; either
        // source being true is enough.
        val verified = student?.verified == true || track.verified == true
        StudentHead(studentName, studentAvatar, studentColor, verified)
        // The student's sum wins over the track's; without a student the diff is null and the
        // previous date becomes an empty string.
        SumTable(student?.sum ?: track.sum, coachSum, student?.diff, student?.prevDate.orEmpty())
        // The field reads from and writes to texts under the same userId, so text stored there by
        // autoWrite shows up here.
        OutlinedTextField(
            value = texts[track.userId].orEmpty(),
            onValueChange = { v ->
                // Комментарий обрезается до 2000 символов
                texts[track.userId] = v.take(2000)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(courseTrackLabel(track)) },
            minLines = 3,
        )
        // Picks the board list when isBoard is true, otherwise the ski list.
        val items = if (isBoard) board.value else ski.value
        SkillPicker(
            manage = isBoard,
            items = items,
            levels = levels[track.userId].orEmpty(),
            onEditable = { boardFor[track.userId] = it },
            onCycle = { id -> cycle(levels, track.userId, id) },
            onManageSkills = { manageFor = isBoard },
            onAddToBoard = { addFor = isBoard },
        )
        AutoWriteButton {
            // Uses the same sum fallback as the table; prevLabelUnknown is true only when a
            // student exists with a blank prevDate, and false when there is no student.
            autoWrite(
                levels, texts, lastGen, board, ski, askReplace,
                userId = track.userId,
                isBoard = isBoard,
                sum = student?.sum ?: track.sum,
                diff = student?.diff,
                prevLabelUnknown = student?.prevDate?.isBlank() == true,
            )
        }
    }
}
