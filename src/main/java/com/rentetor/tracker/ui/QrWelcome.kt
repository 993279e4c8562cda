/*
 * Shows a modal dialog for the QR invite waiting in QrIntake.pending. It resolves the invite's
 * token with Api.qrResolve, shows who sent it and what it offers, and accepts it with Api.qrAccept
 * when the user confirms. The per-invite state (info, error, busy, done, deferToLogin, retry) is
 * keyed on the pending reference, so a new scan starts from a clean slate. The title, text and
 * buttons are picked in a fixed order: an accepted result first, then loading, a resolve error, an
 * invalid code, and last the invite kind. Closing calls QrIntake.clear(context).
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.QrInfo
import com.rentetor.tracker.account.QrResult
import com.rentetor.tracker.coach.CourseUpload
import com.rentetor.tracker.qr.QrIntake
import com.rentetor.tracker.tracking.TrackingService
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.LocationHelper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** Formats an ISO date as a short localized day; returns it unchanged if it can't be parsed. */
fun courseDate(d: String): String = runCatching {
    // LocalDate.parse needs ISO year-month-day text. Month 1, day 5 gives "1月5日" and "Jan 5".
    // Blank or malformed input makes runCatching return the input unchanged.
    val ld = LocalDate.parse(d)
    L("${ld.monthValue}月${ld.dayOfMonth}日", ld.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)))
}.getOrDefault(d)

/** The consent note shown with course invites. */
val COURSE_CONSENT get() = L(
    "今天的上课轨迹会交给教练，课后为你生成专属总结和进步报告 ✨",
    "Today’s lesson track goes to your instructor, who’ll turn it into a personal summary and progress report for you ✨",
)

/**
 * Welcome dialog for a scanned QR invite held by [QrIntake]: resolves it, then on
 * confirm joins the friend, group or course.
 */
@Composable
fun QrWelcomeHost(nav: NavController) {
    // The context is kept for QrIntake.clear, the location-permission check and
    // TrackingService.start.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pending by QrIntake.pending.collectAsState()
    val me by Api.me.collectAsState()
    // The current route lets the login guard and the guest button tell whether a login or welcome
    // screen is already showing.
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route
    // With nothing pending the composable returns before any dialog state is created, so nothing
    // is drawn.
    val ref = pending ?: return

    // Because remember is keyed on ref, a different scanned reference resets all of these values.
    var info by remember(ref) { mutableStateOf<QrInfo?>(null) }
    var error by remember(ref) { mutableStateOf<String?>(null) }
    var busy by remember(ref) { mutableStateOf(false) }
    var done by remember(ref) { mutableStateOf<QrResult?>(null) }
    // This is set only by the guest sign-in button. While it is true and me is null, the dialog
    // stays hidden.
    var deferToLogin by remember(ref) { mutableStateOf(false) }
    // This value is a key of the resolve LaunchedEffect, so incrementing it runs the resolve
    // again.
    var retry by remember(ref) { mutableIntStateOf(0) }
    // Join the walkie-talkie group and open its channel
    val joiner = rememberGroupJoiner(onOpenGroup = { nav.navigate("group") })

    fun close() = QrIntake.clear(context)
    // A failure with no message still gets a text, so the dialog shows the error and its buttons.
    fun failText(e: Throwable) = e.message ?: L("出了点问题，请稍后再试", "Something went wrong. Please try again.")

    // Accept the invite; on success refresh badges and, for a course, register it with the uploader.
    fun join() {
        // Setting busy before the launch disables the join button and shows the spinner right
        // away. Clearing error removes an earlier failure text.
        busy = true
        error = null
        scope.launch {
            runCatching { Api.qrAccept(ref.token, ref.short) }
                .onSuccess {
                    done = it
                    // The badge refresh and course registration each get their own runCatching. If
                    // one fails, an accept that already succeeded is not turned into an error.
                    runCatching { Api.refreshBadges() }
                    if (it.kind == "course" && it.courseId.isNotBlank())
                        // The accept result carries only a course id, so the full course is
                        // fetched before it is handed to CourseUpload.
                        runCatching { CourseUpload.register(Api.courseGet(it.courseId).course) }
                }
                .onFailure { error = failText(it) }
            // busy is cleared only after the follow-up calls finish, so the spinner covers them
            // too.
            busy = false
        }
    }

    // Resolve the token: who invited and what it does
    LaunchedEffect(ref, retry) {
        // Clearing error on each run makes a retry show the loading state (no info, no error)
        // instead of the old failure.
        error = null
        runCatching { Api.qrResolve(ref.token, ref.short) }
            .onSuccess { info = it }
            .onFailure { error = failText(it) }
    }

    // Once a guest has been sent to login, stay hidden until they are signed in.
    if (me == null && deferToLogin) return
    if (me == null && currentRoute?.startsWith("login") == true && deferToLogin) return

    val i = info
    val r = done
    val name = i?.fromName.orEmpty()
    val title: String
    val text: String
    var note: String? = null
    // An accepted result wins over everything else. After it come loading, a resolve failure, an
    // invalid code, and then the invite kind.
    if (r != null) {
        if (r.kind == "friend") {
            // If the result has no friend nickname, the inviter's name from the resolved info is
            // used.
            val nick = r.friend?.nickname ?: name
            title = if (r.already) L("你们已经是好友啦", "Already friends") else L("加好友成功 🎉", "You’re now friends 🎉")
            text = if (r.already) L("你和 $nick 已经是雪迹好友了。", "You and $nick are already friends on Snowprint.")
            else L("你和 $nick 已经是雪迹好友啦，可以一起组队对讲、互看位置。", "You and $nick are now friends: team up on the walkie-talkie and see each other on the map.")
        } else {
            // Group and course results share this branch. The name falls back to the resolved
            // group name, or to empty text.
            val gn = r.group?.name ?: i?.groupName.orEmpty()
            title = if (r.already) L("你已经在群里啦", "You’re already in") else L("欢迎加入 🎉", "Welcome aboard 🎉")
            text = if (r.already) L("你已经是「$gn」的成员了。", "You’re already a member of “$gn”.")
            else L("已加入「$gn」，现在就可以进群对讲。", "You’ve joined “$gn”. Jump into the walkie-talkie now.")
            if (r.kind == "course") note = COURSE_CONSENT
        }
    } else if (i == null && error == null) {
        title = L("正在打开邀请…", "Opening invite…"); text = ""
    } else if (i == null) {
        title = L("暂时打不开这个邀请", "Couldn’t open this invite"); text = error ?: ""
    } else if (!i.valid) {
        // The reason from the server is shown when it isn't blank; otherwise a generic
        // expired-or-missing message is used.
        title = L("这个码用不了啦", "This code can’t be used"); text = i.reason.ifBlank { L("这个二维码不存在或已经失效啦", "This QR code doesn’t exist or has expired") }
    } else when (i.kind) {
        "group" -> {
            title = "🎉"
            // The member count is added only when it is positive. For example, 5 adds " (5
            // people)" and 0 adds nothing.
            text = L("雪友 $name 邀请你加入「${i.groupName}」" + if (i.memberCount > 0) "（${i.memberCount} 人）" else "",
                "$name invited you to join “${i.groupName}”" + if (i.memberCount > 0) " (${i.memberCount} people)" else "")
        }
        "friend" -> {
            title = "🎉"
            text = L("$name 邀请你一起用雪迹传说滑雪", "$name invited you to ski together on Snowprint Legend")
        }
        "course" -> {
            title = "🎉"
            // A blank coach name falls back to the inviter's name.
            val coach = i.coachName.ifBlank { name }
            text = L("$coach 教练邀请你加入今天的课程", "Instructor $coach invited you to today’s lesson")
            // Blank entries are dropped before joining. Resort "A" with a blank date gives "A",
            // and both blank gives null, which leaves the note as the consent text alone.
            val tail = listOf(i.resortName, courseDate(i.date)).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null }
            note = if (tail != null) tail + "\n\n" + COURSE_CONSENT else COURSE_CONSENT
        }
        else -> {
            title = L("这个码用不了啦", "This code can’t be used")
            text = L("请更新雪迹传说到最新版再试试 😊", "Please update Snowprint Legend and try again 😊")
        }
    }

    // Dismissing is ignored while busy, so tapping outside cannot close the dialog in the middle
    // of a join.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        text = {
            // Centered body (the title is drawn here too): inviter avatar, title, details,
            // and a spinner while the invite loads or the join runs.
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The avatar appears only for a valid invite that has not been accepted yet. A
                // blank inviter name uses "?".
                if (i != null && i.valid && r == null) AvatarImage(i.fromAvatar, name.ifBlank { "?" }, 72.dp)
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                note?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) }
                // The spinner shows while the resolve is pending, or while a join runs.
                if ((i == null && error == null) || busy) CircularProgressIndicator(Modifier.size(28.dp))
                // Guests get a hint that signing up is quick. The confirm button for them leads to
                // login instead of joining.
                if (r == null && i != null && i.valid && me == null) Text(L("起个昵称就能加入，只要 10 秒", "Pick a nickname to join — takes 10 seconds"),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Join failures appear below the invite details. Resolve failures without info are
                // already shown as the body text.
                if (error != null && i != null) Text(error!!, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
        },
        confirmButton = {
            // Buttons appear only after the invite resolves.
            when {
                // The friend id is read before close() so the chat route can still be built
                // afterwards.
                r != null && r.kind == "friend" -> TextButton(onClick = {
                    val fid = r.friend?.id; close()
                    if (fid != null) nav.navigate(Routes.chat(fid))
                }) { Text(L("进入对话", "View chat")) }
                // Group and course results both open the group through the joiner when the result
                // includes a group.
                r != null -> TextButton(onClick = {
                    val gr = r.group; close()
                    if (gr != null) joiner(gr.code, gr.name)
                    // A course join also starts recording when location permission is granted
                    // and nothing is being recorded yet.
                    if (r.kind == "course" && LocationHelper.hasPermission(context) && !TrackingState.live.value.recording) {
                        TrackingService.start(context)
                    }
                }) { Text(if (r.kind == "course") L("进群对讲并开始记录", "Join & start recording") else L("进群对讲", "Join walkie-talkie")) }
                // Retrying only bumps the counter, which makes the resolve effect run again.
                i == null && error != null -> TextButton(onClick = { retry++ }) { Text(L("重试", "Retry")) }
                // While loading there is no confirm button.
                i == null -> Unit
                // Only these three kinds can be joined. Invalid codes and unknown kinds fall
                // through to a plain "Got it".
                i.valid && i.kind in setOf("friend", "group", "course") -> {
                    // Navigation to login is skipped if a welcome or login route is already on
                    // screen. The flag is set either way.
                    if (me == null) {
                        // A guest signs in first; the prompt comes back once they are logged in.
                        TextButton(onClick = {
                            deferToLogin = true
                            if (currentRoute != "welcome" && currentRoute?.startsWith("login") != true)
                                nav.navigate("login")
                        }) { Text(L("登录 / 注册", "Sign in / Register")) }
                    } else if (error != null) {
                        // After a failed join the confirm button becomes Close; it does not offer
                        // the join again.
                        TextButton(onClick = { close() }) { Text(L("关闭", "Close")) }
                    } else {
                        Button(onClick = { join() }, enabled = !busy) {
                            Text(if (i.kind == "friend") L("加为好友", "Add friend") else if (i.kind == "course") L("加入课程", "Join lesson") else L("加入群", "Join group"))
                        }
                    }
                }
                else -> TextButton(onClick = { close() }) { Text(L("知道了", "Got it")) }
            }
        },
        dismissButton = {
            if (r != null && r.kind == "course" && r.courseId.isNotBlank()) {
                // A course result with an id offers its detail page in place of a plain Done.
                TextButton(onClick = { close(); nav.navigate("course/${r.courseId}") }) { Text(L("查看详情", "View details")) }
            } else if (r != null) {
                TextButton(onClick = { close() }) { Text(L("完成", "Done")) }
            } else if (i != null && i.valid && error == null && !busy) {
                // Cancel is hidden while a join runs or after it fails, leaving the single
                // confirm-side action.
                TextButton(onClick = { close() }) { Text(L("取消", "Cancel")) }
            } else if (i == null && error != null) {
                // A failed resolve gets Close next to Retry.
                TextButton(onClick = { close() }) { Text(L("关闭", "Close")) }
            }
        },
    )
}
