/*
 * Fetches the caller's lesson records once and lists them in the order the server returns. A note
 * line shows a loading text first, then the server's error message, or the empty-state text, or
 * nothing once records are shown. Each row is built by CoachCourseItemContent, which is handed the
 * records holder.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.CourseRecord
import com.rentetor.tracker.util.L

/** My lessons, as coach or student, newest first: a coach's card opens the summary, a student's the course. */
@Composable
fun CourseRecordsScreen(nav: NavController) {
    val ctx = LocalContext.current
    val records = remember { mutableStateOf(emptyList<CourseRecord>()) }
    // Starts as the loading text so something is visible before the request completes.
    val note = remember { mutableStateOf<String?>(L("加载中…", "Loading…")) }
    LaunchedEffect(Unit) {
        // On failure the list stays empty and the note shows the exception's message.
        runCatching { Api.courseRecords() }
            .onSuccess { records.value = it; note.value = if (it.isEmpty()) L("还没有上课记录", "No lessons yet") else null }
            .onFailure { note.value = it.message }
    }
    Column(Modifier.fillMaxSize().background(Color(0xFF0E1622))) {
        BackTopBar(L("上课记录", "Lesson records"), nav)
        note.value?.let { Text(it, Modifier.padding(20.dp), color = Color(0x99FFFFFF)) }
        val list = records.value
        // CoachCourseItemContent returns a lambda, which is applied to the item scope and the
        // index.
        LazyColumn { items(list.size) { i -> CoachCourseItemContent(list, nav, ctx, records)(this, i) } }
    }
}
