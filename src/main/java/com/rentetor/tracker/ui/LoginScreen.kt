package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.ApiException
import com.rentetor.tracker.account.ForgotResult
import com.rentetor.tracker.util.L
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun Field(state: MutableState<String>, label: String, password: Boolean = false, enabled: Boolean = true) =
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true,
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default)

/** Sign in (tab 0) or create an account (tab 1); with [quick], only a nickname is asked. */
@Composable
fun LoginScreen(nav: NavController, quick: Boolean) {
    val ctx = nav.context
    val scope = rememberCoroutineScope()
    val tab = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val user = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val nick = remember { mutableStateOf("") }
    var taken by remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    var forgot by remember { mutableStateOf(false) }
    val create = quick || tab.intValue == 1
    fun done() {
        Welcome.done(ctx)
        if (nav.previousBackStackEntry != null) nav.popBackStack()
        else nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } }
    }
    LaunchedEffect(nick.value, create) {
        taken = null
        if (!create || nick.value.isBlank()) return@LaunchedEffect
        delay(400)
        taken = runCatching { Api.nicknameCheck(nick.value) }.getOrNull()
    }
    fun submit() {
        busy.value = true; error.value = null
        scope.launch {
            runCatching {
                val n = nick.value.trim().ifBlank { null }
                when {
                    quick -> Api.quickStart(n)
                    create -> Api.register(user.value.trim(), pw.value, n)
                    else -> Api.login(user.value.trim(), pw.value)
                }
            }.onSuccess { done() }.onFailure { e ->
                error.value = e.message
                (e as? ApiException)?.suggestions?.takeIf { it.isNotEmpty() }?.let { taken = (e.message ?: "") to it }
            }
            busy.value = false
        }
    }
    Scaffold(topBar = {
        if (nav.previousBackStackEntry != null) BackTopBar(if (quick) L("快速开始", "Quick start") else L("账号", "Account"), nav)
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (quick) Text(L("起个昵称就能开始，以后可以在「我」里设置登录密码", "Pick a nickname to start; you can set a password later under Me"))
            else TabRow(1 - tab.intValue) { LoginTabs(tab, error) }
            if (!quick) {
                Field(user, L("用户名", "Username"))
                Field(pw, L("密码", "Password"), password = true)
            }
            if (create) Field(nick, if (quick) L("昵称（可不填）", "Nickname (optional)") else L("昵称", "Nickname"))
            taken?.let { (e, sug) ->
                Text(e, color = MaterialTheme.colorScheme.error)
                if (sug.isNotEmpty()) Text(L("可以用：", "Try:"))
                sug.forEach { s -> TextButton({ nick.value = s }) { Text(s) } }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(::submit, Modifier.fillMaxWidth(), enabled = !busy.value && (quick || (user.value.isNotBlank() && pw.value.isNotEmpty()))) {
                LoginSubmitLabel(create, busy)
            }
            if (!create) TextButton({ forgot = true }) { Text(L("忘记密码？", "Forgot password?")) }
            if (quick) TextButton({ nav.navigate("login") }) { Text(L("已有账号？登录", "Have an account? Sign in")) }
            LegalLinks()
        }
    }
    if (forgot) ForgotPasswordDialog(user.value, { forgot = false }) { forgot = false; done() }
}

/** Forgotten password: a code is mailed to the account's address, then code and new password sign in. */
@Composable
private fun ForgotPasswordDialog(initial: String, onDismiss: () -> Unit, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(initial) }
    val code = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val wait = remember { mutableIntStateOf(0) }
    var sent by remember { mutableStateOf<ForgotResult?>(null) }
    LaunchedEffect(wait.intValue > 0) { while (wait.intValue > 0) { delay(1_000); wait.intValue-- } }
    fun send() {
        busy.value = true; err.value = null
        scope.launch {
            runCatching { Api.passwordForgot(name.value) }.onSuccess { sent = it; wait.intValue = 60 }.onFailure { err.value = it.message }
            busy.value = false
        }
    }
    val r = sent
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(L("找回密码", "Reset password")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(name, L("用户名", "Username"), enabled = r == null)
                if (r != null && r.noEmail) Text(L("这个账号没有绑定邮箱，请联系客服并提供编号 No.${r.no}",
                    "This account has no e-mail address. Contact support with your number No.${r.no}"))
                if (r != null && !r.noEmail) {
                    Text(L("验证码已发到 ${r.email}", "A code was sent to ${r.email}"))
                    Field(code, L("验证码", "Code"))
                    Field(pw, L("新密码", "New password"), password = true)
                    TextButton(::send, enabled = wait.intValue <= 0 && !busy.value) { ForgotPasswordResendLabel(wait) }
                }
                err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (r == null) TextButton(::send, enabled = name.value.isNotBlank() && !busy.value) { Text(L("发送验证码", "Send code")) }
            else if (!r.noEmail) TextButton({
                busy.value = true; err.value = null
                scope.launch { ForgotPasswordSubmit(name, code, pw, onLoggedIn, err, busy).submit() }
            }, enabled = code.value.isNotBlank() && pw.value.isNotEmpty() && !busy.value) { Text(L("重设并登录", "Reset and sign in")) }
        },
        dismissButton = { ForgotPasswordDismissButton(onDismiss, busy) },
    )
}
