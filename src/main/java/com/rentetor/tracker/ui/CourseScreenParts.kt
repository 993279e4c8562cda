/*
 * Building blocks of the course screen. CourseMap draws each member's track on the live map, and
 * CourseSummaryPanel shows a sent summary. In the panel, a coach sees every student's card while a
 * student sees only their own, and students without an email get an invite card. endCourse runs
 * the coach's end-of-course sequence and reports back through the callbacks it is given.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.CourseDetail
import com.rentetor.tracker.account.CourseSum
import com.rentetor.tracker.account.CourseTrack
import com.rentetor.tracker.coach.CourseUpload
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch

/** 课程地图：每人一条轨迹，颜色同成员点。 */
@Composable
internal fun CourseMap(tracks: List<CourseTrack>, resortName: String) {
    // Tracks with no points are dropped. The result is remembered per tracks list and coloured the
    // same way as in the PNG map.
    val lines = remember(tracks) { tracks.filter { it.lats.isNotEmpty() }.map { MapLine(it.lats, it.lons, courseColor(it.color).toArgb(), 3f) } }
    // When no track has points, neither the title nor the map is shown.
    if (lines.isEmpty()) return
    Text(L("课程地图 · $resortName", "Lesson map · $resortName"), style = MaterialTheme.typography.titleSmall)
    OsmMapView(Modifier.fillMaxWidth().height(280.dp), mapLines = lines,
        fitPoints = lines.flatMap { l -> l.lats.indices.map { l.lats[it] to l.lons[it] } }, fitPaddingPx = 40)
}

/** 已发放的课后总结：地图、照片，每位学员（学员只看自己）一张卡。 */
@Composable
internal fun CourseSummaryPanel(det: CourseDetail, iAmCoach: Boolean) {
    // Nothing is shown until the course has a sent summary.
    val sent = det.sent ?: return
    val me by Api.me.collectAsState()
    // Uses the draft's coach summary first, then the sum on the coach's track, and falls back to
    // an empty CourseSum.
    val coachSum = det.draft?.coachSum ?: det.tracks.firstOrNull { it.role == "coach" }?.sum ?: CourseSum()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(L("课后总结", "Lesson summary"), style = MaterialTheme.typography.titleMedium)
        sent.mapUrl?.let { NetImage(it, ContentScale.FillWidth, Modifier.fillMaxWidth()) }
        sent.photos.forEach { NetImage(it.second, ContentScale.FillWidth, Modifier.fillMaxWidth()) }
        // A student sees only the track whose userId equals their own id, so while me is null a
        // student sees no cards.
        det.tracks.filter { it.role != "coach" && (iAmCoach || it.userId == me?.id) }.forEach { t ->
            OutlinedCard(Modifier.fillMaxWidth()) { CourseSummaryPanelContent(t, det, coachSum, sent) }
        }
        // Shown only to the coach, and only when at least one email was attempted.
        if (iAmCoach && sent.mailTotal > 0) Text(L("邮件 ${sent.mailOk}/${sent.mailTotal} 封已送达", "Emails delivered: ${sent.mailOk}/${sent.mailTotal}"),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Offered to students whose account email is null or blank.
        if (!iAmCoach && me?.email.isNullOrBlank()) EmailInvite()
    }
}

/** 学员：留邮箱卡片（不了 → 不再提示；给邮箱 → 填写并保存到账号）。 */
@Composable
private fun EmailInvite() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is the same "course" preferences file that markSummarySeen writes to.
    val prefs = remember { ctx.getSharedPreferences("course", Context.MODE_PRIVATE) }
    // The stored flag is read once. A successful save below hides the card only by setting
    // dismissed; it does not write the flag.
    val dismissed = remember { mutableStateOf(prefs.getBoolean("emailInviteDone", false)) }
    val open = remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // The early return comes after every remember call, so the remembered state keeps the same
    // order on each composition.
    if (dismissed.value) return
    OutlinedCard(Modifier.fillMaxWidth()) {
        // EmailInviteForm returns a lambda, which is invoked here.
        if (!open.value) EmailInviteForm(prefs, dismissed, open)()
        else Column(Modifier.fillMaxWidth()) {
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(L("邮箱", "Email")) }, singleLine = true)
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The email is sent as typed. On failure the message appears and the card stays open.
            TextButton(onClick = { scope.launch { runCatching { Api.updateEmail(email) }.onSuccess { dismissed.value = true }.onFailure { err = it.message } } }) {
                Text(L("保存", "Save"))
            }
        }
    }
}

/** 学员打开已发放的总结：记为已读（首页不再提示这份总结）。 */
internal suspend fun courseSummaryEffect(ctx: Context, id: String) = markSummarySeen(ctx, id)

/** 教练结束课程：服务端结课，登记并补传轨迹，离开课程群，然后重新拉课程。 */
internal suspend fun endCourse(id: String, ctx: Context, reload: () -> Unit, setErr: (String?) -> Unit, setBusy: (Boolean) -> Unit) {
    // Order: end the course on the server, register the result with CourseUpload, try an upload,
    // leave the group, then reload. If courseEnd fails, only the error is reported; nothing is
    // registered and the group is not left.
    runCatching { Api.courseEnd(id) }.onSuccess { c ->
        CourseUpload.register(c)
        // A failed upload attempt is ignored, so leaving the group and reloading still happen.
        runCatching { CourseUpload.tick(ctx) }
        GroupService.leave(ctx)
        reload()
    }.onFailure { setErr(it.message) }
    // busy is cleared after both success and failure.
    setBusy(false)
}
