/*
 * Shows one lesson to either its instructor or a student: it polls the lesson while it is live,
 * lets the user record their own track, lists the members, and after the lesson shows the summary
 * or a prompt to write one. The integer `reload` is the single refresh trigger. Bumping it
 * restarts the polling effect, and the retry button, app resume and ending the lesson all bump it.
 * `live` holds the last lesson fetched and `err` the last error, and both are shared by the
 * effects, the layout and the helper functions at the bottom. Recording goes through
 * `startRecording` and the permission launcher before the tracking service is started.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.CourseDetail
import com.rentetor.tracker.account.CourseLive
import com.rentetor.tracker.coach.CourseUpload
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.tracking.TrackingService
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.qr.qrBitmap
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.LocationHelper
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 课程里区分成员的颜色 */
val COURSE_COLORS = listOf(
    Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFFB8C00),
    Color(0xFF8E24AA), Color(0xFF00ACC1), Color(0xFFD81B60), Color(0xFF6D4C41),
    Color(0xFF3949AB), Color(0xFF7CB342), Color(0xFFFDD835), Color(0xFF546E7A),
    Color(0xFF00897B),
)

/**
 * Wraps any index, including negative ones, into the palette: with 13 colours, i = -1 gives (-1 %
 * 13 + 13) % 13 = 12, the last colour, and i = 14 gives 1.
 */
fun courseColor(i: Int): Color = COURSE_COLORS[((i % COURSE_COLORS.size) + COURSE_COLORS.size) % COURSE_COLORS.size]

/**
 * Formats an epoch-millisecond time as 24-hour "HH:mm" in the device's current time zone.
 */
internal fun hhmm(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Drives every section from the fetched lesson `c`: its `live` flag and whether the current user
 * is the lesson's coach choose which cards, buttons and summary states appear.
 */
@Composable
fun CourseScreen(nav: NavController, id: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by Api.me.collectAsState()
    val liveState by TrackingState.live.collectAsState()
    // Stays null until the first successful fetch; while null, the screen shows only a spinner or
    // an error.
    var live by remember { mutableStateOf<CourseLive?>(null) }
    // Set by polling only when nothing has been loaded yet, so a failed refresh leaves the earlier
    // data on screen without an error.
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var askEnd by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }     // +1 即重新拉一次课程
    // Fetched only once polling stops, meaning the lesson is no longer live.
    var detail by remember { mutableStateOf<CourseDetail?>(null) }
    val joiner = rememberGroupJoiner(onJoined = { nav.navigate("group") })

    // 课程进行中每 30 秒自动刷新成员
    LaunchedEffect(id, reload) {
        // Changing `id` or `reload` cancels this loop and starts it again from a fresh fetch.
        while (true) {
            runCatching { Api.courseGet(id) }.onSuccess { cl ->
                live = cl; err = null
                // 每次拉到课程都重新登记
                CourseUpload.register(cl.course)
            }.onFailure { if (live == null) err = it.message }
            // Also exits when the first fetch failed and `live` is still null, so in that case
            // only a `reload` bump fetches again.
            if (live?.course?.live != true) break
            delay(30_000)
        }
        // 课程已结束:拉一次详情
        runCatching { Api.courseDetail(id) }.onSuccess { detail = it }
    }
    // 稍等片刻后触发一次课程上传
    LaunchedEffect(id) {
        // Keyed on `id` only, so reloads do not repeat it, and any error it throws is swallowed.
        delay(1500)
        runCatching { CourseUpload.tick(context) }
    }
    // app 切回前台时重新拉课程
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Lives inside this effect, so a new lifecycle owner starts again by skipping its first
        // resume.
        var firstResume = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A resume after the lesson has ended still restarts the effect, so the lesson and
                // its detail are fetched again.
                if (firstResume) firstResume = false else reload++   // 首次触发跳过(已由上面 LaunchedEffect 拉过)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Starts GNSS monitoring and tracking only if fine location was granted; coarse-only or a
    // denial leaves recording off.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) { GnssMonitor.start(context); TrackingService.start(context) }
    }

    Scaffold(topBar = { BackTopBar(L("今天的课程","Today's lesson"), nav) }) { pad ->
        val c = live
        if (c == null) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                // 拉取失败显示错误 + 重试,否则转圈
                if (err == null) CircularProgressIndicator()
                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This branch is reached only when `err` is non-null.
                    Text(err!!, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, modifier = Modifier.padding(24.dp))
                    // Clearing `err` first brings the spinner back while the restarted effect
                    // fetches.
                    TextButton(onClick = { err = null; reload++ }) { Text(L("点这里重试","Tap to retry")) }
                }
            }
            // Ends this content lambda early, so nothing below is built without a lesson.
            return@Scaffold
        }
        val course = c.course
        // False whenever `me` has not loaded yet, so the student view shows until it arrives.
        val iAmCoach = me?.id == course.coach
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer), modifier = Modifier.fillMaxWidth()) {
                CourseHeaderContent(c, iAmCoach, course)
            }

            // 教练:扫码二维码;学员:同意提示
            if (iAmCoach && course.live) {
                val qr = c.qr
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Sizes the bitmap to the pixels the 200 dp image will occupy; at density
                        // 3 that is 600 px.
                        val canvasPx = with(LocalDensity.current) { 200.dp.toPx() }.toInt()
                        // Rebuilt only when `qr` changes; a missing QR or a failed render gives
                        // null and the loading text.
                        val bmp = remember(qr) { qr?.let { runCatching { qrBitmap(it.url, canvasPx).asImageBitmap() }.getOrNull() } }
                        if (bmp != null) Image(bmp, L("加入课程二维码","Join-lesson QR code"), Modifier.size(200.dp))
                        else Text(L("加载二维码…","Loading QR code…"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            if (qr != null)
                                L("让周围的学员微信/支付宝扫一扫，\n他们获得授权后，你们自动组成一节课", "Have nearby students scan with WeChat/Alipay.\nOnce they authorize, you'll join one lesson automatically")
                            else
                                L("学员扫码后你们自动组成一节课\n（扫不出来就在群聊点「上课中…」成员牌下的「扫码」——同一个二维码）", "After students scan, you'll be grouped into one lesson automatically\n(Can't scan? Tap \"In lesson…\" on the member card in the group chat → \"Scan\" — the same QR code)"),
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            if (!iAmCoach && course.live) {
                Text(COURSE_CONSENT, style = MaterialTheme.typography.bodyMedium)
            }

            // 上课时记录自己的轨迹
            if (course.live) {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(if (iAmCoach)
                                L("你也在课上？开始记录你的轨迹～你的高速轨迹会叠在课程地图上，最后教练把大家的缝成一条课程录像。", "Are you also in the lesson? Start recording your runs — they stack on the lesson map, and the instructor stitches everyone into one lesson video at the end.")
                             else
                                L("上课时开始记录，你的轨迹会实时出现在课程地图上；课程结束后你的滑行会合进教练的课程录像。", "Start recording in class and your run appears live on the lesson map; after the lesson your run is merged into the instructor's lesson video."),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Reads the shared tracking state, so the stats and the stop button show
                        // whenever any recording is running, not only one started here.
                        if (liveState.recording) {
                            Text(
                                L("记录中：${liveState.stats.runCount} 趟 · 最高 ${Fmt.kmh(liveState.stats.maxSpeed)} km/h",
                                  "Recording: ${liveState.stats.runCount} runs · top ${Fmt.kmh(liveState.stats.maxSpeed)} km/h"),
                                color = AppGreen, fontWeight = FontWeight.Bold)
                            OutlinedButton(onClick = { TrackingService.stop(context) }, modifier = Modifier.fillMaxWidth()) { Text(L("停止记录","Stop recording")) }
                        } else {
                            Button(onClick = { startRecording(context, launcher) }, modifier = Modifier.fillMaxWidth()) {
                                Text(L("开始记录我的轨迹","Start recording my run"))
                            }
                        }
                    }
                }
            }

            Text(L("课程成员（${c.members.size}）","In this lesson (${c.members.size})"), style = MaterialTheme.typography.titleSmall)
            // Puts members with role "coach" first; `sortedBy` is stable, so the others keep their
            // fetched order.
            c.members.sortedBy { if (it.role == "coach") 0 else 1 }.forEach { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The member's colour number goes through `courseColor`, so out-of-range
                    // values still map to a palette entry.
                    Box(Modifier.size(10.dp).background(courseColor(m.color), CircleShape))
                    Spacer(Modifier.width(8.dp))
                    AvatarImage(m.avatar, m.nickname, 36.dp)
                    Text(m.nickname + (if (m.role == "coach") L("（教练）"," (instructor)") else ""),
                        Modifier.padding(start = 10.dp).weight(1f))
                    if (m.hasData) Text(L("已有轨迹 ✓","Track ✓"), style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF2E9E57))
                }
            }
            // With only the coach in the member list, tells the coach that students have not
            // joined yet.
            if (c.members.size <= 1 && iAmCoach && course.live) {
                Text(L("等学员扫码进来…","Waiting for students to scan in…"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Shown under the members even when a lesson is loaded, for example after a failed
            // group join.
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Hidden when the lesson has no group id, so `joinGroup` normally has one to look up.
            if (course.live && course.groupId.isNotBlank()) {
                Button(onClick = { joinGroup(scope, live, joiner, { err = it }) },
                    modifier = Modifier.fillMaxWidth().height(50.dp)) { Text(L("加入课程群","Join the lesson group")) }
            }
            // Disabled while `busy` is true, from confirming the dialog until `endCourse` reports
            // through its setter.
            if (iAmCoach && course.live) OutlinedButton(onClick = { askEnd = true }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text(L("结束课程，生成总结","End lesson & generate the summary")) }

            // 课程已结束:地图 + 总结(已发放→正文;教练未发→预览 + 去写点评;学员未发→等待)
            val det = detail
            // Ended lesson, three cases: the summary has been sent, so it is shown to everyone; it
            // is unsent and the user is the coach, who gets the write button and the map; it is
            // unsent and the user is a student, who gets a waiting note.
            if (!course.live && det?.sent != null) {
                // Runs only in the student view, and starts again whenever this branch enters
                // composition.
                if (!iAmCoach) LaunchedEffect(id) { courseSummaryEffect(context, id) }
                CourseSummaryPanel(det, iAmCoach)
            } else if (!course.live && iAmCoach) {
                // Opens the summary editor for this lesson id.
                Button(onClick = { nav.navigate("courseSummary/$id") }, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                    Text(L("写点评并发送","Write feedback & send"))
                }
                Text(L(
                    "写点评、勾选技术进度、加照片，然后发给每位学员 ✍️ 第二天中午 12 点还没发的话，会自动发出不带点评的版本。",
                    "Add notes, skills and photos, then send it to every student ✍️ If it isn't sent by noon tomorrow, a version without notes goes out automatically."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The map needs `detail`, so it appears only after the post-lesson detail fetch
                // succeeds.
                if (det != null) CourseMap(det.tracks, resortName = det.live.course.resortName)
            } else if (!course.live) {
                // The wording depends on the lesson's `night` flag.
                Text(if (course.night)
                    L("课后总结明早送到，教练会补充点评 ✍️","The lesson summary arrives tomorrow morning ✍️")
                    else L("今晚 9 点生成课后总结，教练确认后发给每位学员 ✍️","The summary is generated at 9 pm and sent to everyone once the instructor confirms ✍️"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // On confirm, the dialog closes, `busy` is set and `endCourse` runs in the screen's scope with
    // callbacks that bump `reload`, set `err` and set `busy`.
    if (askEnd) {
        AlertDialog(onDismissRequest = { askEnd = false },
            title = { Text(L("结束课程？","End the lesson?")) },
            text = { Text(L("结束后生成本节课总结,并/或重新识别每位学员归属——上课那几个小时的轨迹一条不会丢。晚点忘了结束也没关系,系统会在次日 12 点前自动帮你结(结了也能再修正)。","The lesson summary will be generated and each student's runs re-matched (segmented into individual rides on the server to fix phone mixing) — nothing from the hours on the lift is lost. Forgot to end it? The system auto-ends it by 12 noon the next day anyway (you can still correct it after)." )) },
            confirmButton = {
                TextButton(onClick = {
                    askEnd = false; busy = true
                    scope.launch { endCourse(id, context, { reload++ }, { err = it }, { busy = it }) }
                }) { Text(L("结束并生成总结","End & generate summary")) }
            },
            dismissButton = { TextButton(onClick = { askEnd = false }) { Text(L("再等等","Not yet")) } })
    }
}

/**
 * On Android 13 (API 33) and later it always asks, so the notification permission is requested
 * even when location is already granted. The launcher's callback then starts tracking.
 */
internal fun startRecording(context: Context, launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    // 已有定位权限且系统低于 Android 13 时直接开始,否则请求定位(及通知)权限
    if (LocationHelper.hasPermission(context) && Build.VERSION.SDK_INT < 33) {
        TrackingService.start(context)
    } else {
        launcher.launch(buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // The notification permission exists only from API 33, so earlier systems are asked
            // for location alone.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray())
    }
}

/**
 * Does nothing without a lesson or group id. Otherwise it fetches the user's groups and looks for
 * the lesson's group by id. If found, it passes the group's code and name to `joiner`; if not, it
 * reports that the group has ended; if the fetch fails, it reports the exception message.
 */
private fun joinGroup(scope: CoroutineScope, course: CourseLive?, joiner: (String, String) -> Unit, setErr: (String?) -> Unit) {
    val gid = course?.course?.groupId ?: return
    scope.launch {
        runCatching { Api.groups().firstOrNull { it.id == gid } }.onSuccess { g ->
            if (g != null) joiner(g.code, g.name) else setErr(L("课程群已经结束啦","The lesson group has ended"))
        }.onFailure { setErr(it.message) }
    }
}
