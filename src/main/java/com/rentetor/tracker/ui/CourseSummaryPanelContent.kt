/*
 * Builds one student's summary card as a padded column: a header from the track's identity fields,
 * a stats table setting the track's sum beside the coach's, with any diff from the draft, then
 * that student's sent comment with the skill labels.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.CourseDetail
import com.rentetor.tracker.account.CourseSent
import com.rentetor.tracker.account.CourseSum
import com.rentetor.tracker.account.CourseTrack

/** 学生总结卡片内容：学生头 + 数据（上次/师徒对比）+ 评语。 */
@Composable
internal fun ColumnScope.CourseSummaryPanelContent(
    track: CourseTrack,
    detail: CourseDetail,
    coachSum: CourseSum,
    sent: CourseSent,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null verified flag counts as not verified.
        StudentHead(track.nickname, track.avatar, track.color, track.verified == true)
        // Matches the draft entry by userId; with no draft or no match, diff is null and the
        // previous date falls back to an empty string.
        val stu = detail.draft?.students?.find { it.userId == track.userId }
        SumTable(track.sum, coachSum, stu?.diff, stu?.prevDate ?: "")
        CommentView(sent.comments[track.userId], sent.skillLabels)
    }
}
