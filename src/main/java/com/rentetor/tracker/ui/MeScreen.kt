package com.rentetor.tracker.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.Lang
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Accent colours of the app's screens. */
class AppColors(val smoothHi: Color, val wetHi: Color)

val LocalAppColors = staticCompositionLocalOf { AppColors(smoothHi = Color(0xFF4FC3A1), wetHi = Color(0xFF6FA8FF)) }

internal fun setMeEdit(edit: MutableState<String?>, field: String?) { edit.value = field }
internal fun setMeMessage(msg: MutableState<String?>, text: String?) { msg.value = text }
internal fun setMeBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }

/** Saves one profile field; on success the editor closes, on failure the server's message shows. */
internal fun meScreenSave(
    scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String?>, ctx: Context,
    edit: MutableState<String?>, field: String, value: String,
) {
    setMeBusy(busy, true); setMeMessage(msg, null)
    scope.launch {
        runCatching {
            when (field) {
                "nickname" -> Api.updateNickname(value.trim())
                "email" -> Api.updateEmail(value)
                else -> Api.updateProfile(mapOf(field to value))
            }
        }.onSuccess {
            setMeEdit(edit, null)
            Toast.makeText(ctx, L("已保存", "Saved"), Toast.LENGTH_SHORT).show()
        }.onFailure { setMeMessage(msg, it.message) }
        setMeBusy(busy, false)
    }
}

/** Switches the app between Chinese and English and redraws it. */
@Composable
fun LangButton() {
    val ctx = LocalContext.current
    TextButton({ Lang.set(ctx, if (Lang.en) Lang.ZH else Lang.EN); (ctx as? Activity)?.recreate() }) {
        Text(if (Lang.en) "中文" else "EN")
    }
}

private fun decodePicked(ctx: Context, uri: Uri): Bitmap? =
    runCatching { ctx.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()

/** The Me tab: profile, account and the way to every personal page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by Api.me.collectAsState()
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val edit = remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<Pair<String, String>?>(null) }
    LaunchedEffect(me?.id) {
        if (me != null) runCatching { Api.refreshMe() }
        if (PwPrompt.openNow && me != null) { PwPrompt.openNow = false; edit.value = "password" }
    }
    val avatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val b = uri?.let { decodePicked(ctx, it) } ?: return@rememberLauncherForActivityResult
        setMeBusy(busy, true)
        scope.launch { uploadAvatarAndReport(b, msg, busy) }
    }
    Scaffold(topBar = { TopAppBar(title = { Text(L("我", "Me")) }, actions = { MeTopBarActions(nav)(this) }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())) {
            val u = me
            if (u == null) {
                Column(Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(8.dp)) {
                    Text(L("还没有登录", "Not signed in"), style = MaterialTheme.typography.titleMedium)
                    Button({ nav.navigate(Routes.LOGIN) }, Modifier.fillMaxWidth()) { Text(L("登录 / 注册", "Sign in / Create account")) }
                    OutlinedButton({ nav.navigate("login?quick=true") }, Modifier.fillMaxWidth()) { Text(L("快速开始", "Quick start")) }
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    AvatarImage(u.avatar, u.nickname, 72.dp, Modifier.clickable(enabled = !busy.value) { avatar.launch("image/*") }, u.official)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(u.nickname, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text("No.${u.no}" + (if (u.username.isNotBlank()) "  @${u.username}" else ""), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                if (edit.value == null) msg.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                val dash = L("未填写", "Not set")
                MeRow(L("昵称", "Nickname"), u.nickname) { edit.value = "nickname" }
                MeRow(L("性别", "Gender"), u.gender.ifBlank { L("不显示", "Not shown") }) { edit.value = "gender" }
                MeRow(L("生日", "Birthday"), u.birthday.ifBlank { dash }) { edit.value = "birthday" }
                MeRow(L("邮箱", "E-mail"), u.email.ifBlank { dash }) { edit.value = "email" }
                MeRow(L("登录密码", "Password"), if (u.hasPassword) L("修改", "Change") else L("未设置", "Not set")) { edit.value = "password" }
                HorizontalDivider()
            }
            val menu = listOf(
                L("设置", "Settings") to Routes.SETTINGS, L("帮助与联系", "Help & contact") to Routes.HELP,
                L("我的二维码", "My QR code") to Routes.MY_QR, L("填写邀请码", "Invite friends") to Routes.REFERRAL,
                L("荣誉墙", "Honors") to Routes.HONORS, L("体验官", "Insider") to Routes.BETA,
                L("教练", "Coach") to Routes.COACH, L("课程记录", "Lesson records") to "courseRecords",
                L("黑名单", "Blocked") to Routes.BLOCKS,
            ).filter { me != null || it.second == Routes.SETTINGS || it.second == Routes.HELP }
            menu.forEach { (label, route) -> MeRow(label, "") { nav.navigate(route) } }
            if (me != null) MeRow(L("意见反馈", "Feedback"), "") { edit.value = "feedback" }
            MeRow(L("用户协议", "Terms"), "") { info = L("用户协议", "Terms") to LegalText.terms }
            MeRow(L("隐私政策", "Privacy"), "") { info = L("隐私政策", "Privacy") to LegalText.privacy }
            MeRow(L("联系我们", "Contact us"), "") { info = L("联系我们", "Contact us") to LegalText.contact }
            if (me != null) {
                HorizontalDivider()
                MeRow(L("退出登录", "Sign out"), "") { scope.launch { runCatching { performLogout() }.onFailure { msg.value = it.message } } }
                MeRow(L("注销账号", "Delete account"), "") { edit.value = "delete" }
            }
        }
    }
    info?.let { (t, b) -> InfoDialog(t, b) { info = null } }
    val u = me ?: return
    when (edit.value) {
        "nickname" -> MeTextDialog(L("昵称", "Nickname"), u.nickname, edit, msg, busy) { meScreenSave(scope, busy, msg, ctx, edit, "nickname", it) }
        "email" -> MeTextDialog(L("邮箱", "E-mail"), u.email, edit, msg, busy) { meScreenSave(scope, busy, msg, ctx, edit, "email", it) }
        "gender" -> AlertDialog({ edit.value = null }, { MeEditClearButton(edit)() }, title = { Text(L("性别", "Gender")) },
            text = { MeScreenGenderRadios(scope, ctx, busy, msg, edit, u) })
        "birthday" -> {
            val initial = runCatching { LocalDate.parse(u.birthday).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
            val state = rememberDatePickerState(initialSelectedDateMillis = initial)
            DatePickerDialog({ edit.value = null }, { MeScreenBirthdayButton(state, scope, ctx, busy, msg, edit) },
                dismissButton = { MeScreenBirthdayRow(u, scope, ctx, busy, msg, edit) }) { DatePicker(state) }
        }
        "password" -> MePasswordDialog(u, edit, msg, busy)
        "delete" -> MeDeleteDialog(u, edit, msg, busy)
        "feedback" -> FeedbackDialog { edit.value = null }
    }
}

@Composable
private fun MeRow(label: String, value: String, onClick: () -> Unit) =
    ListItem({ Text(label) }, Modifier.clickable(onClick = onClick),
        trailingContent = { if (value.isNotEmpty()) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant) })

@Composable
private fun MeTextDialog(title: String, initial: String, edit: MutableState<String?>, msg: MutableState<String?>,
                         busy: MutableState<Boolean>, save: (String) -> Unit) {
    var v by remember { mutableStateOf(initial) }
    AlertDialog({ edit.value = null },
        { TextButton({ save(v) }, enabled = !busy.value) { Text(L("保存", "Save")) } },
        dismissButton = { MeEditClearButton(edit)() },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(v, { v = it }, singleLine = true, label = { Text(title) })
                msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}

/** Change the password, or set the first one (with a username) for an account made by quick start. */
@Composable
private fun MePasswordDialog(u: User, edit: MutableState<String?>, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var name by remember { mutableStateOf(u.username) }
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    AlertDialog({ edit.value = null }, {
        TextButton({
            setMeBusy(busy, true); setMeMessage(msg, null)
            scope.launch {
                runCatching { if (u.hasPassword) Api.changePassword(old, new) else Api.setLogin(name.trim(), new, null) }
                    .onSuccess { setMeEdit(edit, null); Toast.makeText(ctx, L("密码已更新", "Password updated"), Toast.LENGTH_SHORT).show() }
                    .onFailure { setMeMessage(msg, it.message) }
                setMeBusy(busy, false)
            }
        }, enabled = new.isNotEmpty() && !busy.value) { Text(L("保存", "Save")) }
    }, dismissButton = { MeEditClearButton(edit)() },
        title = { Text(if (u.hasPassword) L("修改密码", "Change password") else L("设置登录密码", "Set a login password")) },
        text = {
            Column {
                if (!u.hasPassword) OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(L("用户名", "Username")) })
                if (u.hasPassword) OutlinedTextField(old, { old = it }, singleLine = true, label = { Text(L("当前密码", "Current password")) },
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(new, { new = it }, singleLine = true, label = { Text(L("新密码", "New password")) },
                    visualTransformation = PasswordVisualTransformation())
                msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}

@Composable
private fun MeDeleteDialog(u: User, edit: MutableState<String?>, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    var pw by remember { mutableStateOf("") }
    AlertDialog({ edit.value = null }, {
        TextButton({
            setMeBusy(busy, true); setMeMessage(msg, null)
            scope.launch {
                runCatching { Api.deleteAccount(if (u.hasPassword) pw else null) }
                    .onSuccess { setMeEdit(edit, null) }.onFailure { setMeMessage(msg, it.message) }
                setMeBusy(busy, false)
            }
        }, enabled = (!u.hasPassword || pw.isNotEmpty()) && !busy.value) { Text(L("注销", "Delete"), color = MaterialTheme.colorScheme.error) }
    }, dismissButton = { MeEditClearButton(edit)() },
        title = { Text(L("注销账号", "Delete account")) },
        text = {
            Column {
                Text(L("注销后账号和资料会被删除，不能恢复。", "Your account and profile will be deleted. This can't be undone."))
                if (u.hasPassword) OutlinedTextField(pw, { pw = it }, singleLine = true, label = { Text(L("密码", "Password")) },
                    visualTransformation = PasswordVisualTransformation())
                msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}

/** Feedback with an optional screenshot. */
@Composable
private fun FeedbackDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val image = remember { mutableStateOf<Bitmap?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { decodePicked(ctx, it) }?.let { image.value = it }
    }
    AlertDialog(onDismiss, { FeedbackSendButton(scope, onDismiss, text, busy, err, image) },
        dismissButton = { TextButton(onDismiss) { Text(L("取消", "Cancel")) } },
        title = { Text(L("意见反馈", "Feedback")) },
        text = {
            Column {
                OutlinedTextField(text.value, { text.value = it }, minLines = 4, label = { Text(L("遇到的问题或建议", "A problem or an idea")) })
                TextButton({ pick.launch("image/*") }) { FeedbackAttachLabel(image) }
                err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}
