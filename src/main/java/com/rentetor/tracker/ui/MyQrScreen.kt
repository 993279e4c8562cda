/*
 * Shows the signed-in user's QR code, loaded from Api.qrMy(). The load runs again whenever the
 * tries counter changes, and the card content holds that counter. Save, share and new-code go
 * through run(), which marks the screen busy and clears the message before launching the action.
 * Each action receives busy and msg to report back. All three buttons need a loaded code and no
 * action running.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.QrCode
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch

/** 我的二维码：好友扫了就加我；可保存、分享、换新码。 */
@Composable
fun MyQrScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = Api.me.collectAsState()
    val q = remember { mutableStateOf<QrCode?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val tries = remember { mutableIntStateOf(0) }
    // Keyed on tries, so changing the counter relaunches the load.
    LaunchedEffect(tries.intValue) {
        // Only the error is cleared before reloading; the old code stays shown until a new one
        // arrives, and a failure keeps it too.
        err.value = null
        runCatching { Api.qrMy() }.onSuccess { q.value = it }
            .onFailure { err.value = it.message ?: L("加载失败", "Couldn’t load") }
    }
    // run does not reset busy itself; each block is handed the busy state for that.
    fun run(block: suspend () -> Unit) { busy.value = true; msg.value = null; scope.launch { block() } }
    Scaffold(topBar = { BackTopBar(L("我的二维码", "My QR code"), nav) }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Signed out, the screen shows only the sign-in hint; return@Column skips the card and
            // the buttons.
            val user = me.value
            if (user == null) {
                Text(L("登录后才有自己的二维码", "Sign in to get your own QR code"))
                return@Column
            }
            Card(Modifier.fillMaxWidth()) { MyQrScreenCardContent(user, q, err, tries) }
            // A null code or a running action disables every button below.
            val ready = q.value != null && !busy.value
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { run { saveMyQrImage(q, me, ctx, msg, busy) } }, enabled = ready) { Text(L("保存图片", "Save image")) }
                OutlinedButton(onClick = { run { shareMyQrImage(q, me, ctx, busy) } }, enabled = ready) { Text(L("分享", "Share")) }
            }
            // The new-code action writes into q, which the card and the other buttons read.
            TextButton(onClick = { run { resetMyQr(q, msg, busy) } }, enabled = ready) {
                Text(L("换一个新码（旧码失效）", "Get a new code (the old one stops working)"))
            }
            msg.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        }
    }
}
