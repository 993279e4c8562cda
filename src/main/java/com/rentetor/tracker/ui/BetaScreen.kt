/*
 * Shows the insider page driven by Beta.state. Without a number, it offers a code field, an
 * activate button and a link to apply. With a number, it shows the numbered medal, the upload
 * card, any upload message and a checklist link. Activation errors appear at the bottom in either
 * case. Screen-local states hold the typed code, the busy flag and the two messages, and are
 * handed to the helpers that change them.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.beta.Honors
import com.rentetor.tracker.util.L
import kotlinx.coroutines.launch

@Composable
fun BetaScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // The page switches branches as soon as the collected state gets a number, with no navigation
    // needed.
    val s = Beta.state.collectAsState()
    val code = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    val upMsg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    Scaffold(topBar = { BackTopBar(L("雪迹体验官", "Snowprint Insider"), nav) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val no = s.value.no
            if (no == null) {
                Text(L("输入体验官激活码，成为首批雪友体验官。", "Enter your Insider code to join the founding Insiders."))
                OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(L("激活码", "Activation code")) }, singleLine = true)
                Button(
                    onClick = { busy.value = true; msg.value = null; scope.launch { activateBeta(code, msg, busy) } },
                    enabled = code.value.isNotBlank() && !busy.value, modifier = Modifier.fillMaxWidth(),
                ) { BetaButtonLabel(busy) }
                TextButton({ uri.openUri(Beta.applyUrl) }) { Text(L("还没有激活码？申请成为体验官", "No code? Apply to be an Insider")) }
            } else {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The medal is built from the insider number and the since value of the state.
                    MedalView(Honors.testerMedal(no, s.value.since), 104.dp)
                    Text(L("第 $no 号体验官", "Insider No.$no"), style = MaterialTheme.typography.titleLarge)
                }
                Card { BetaUploadBlock(scope, s, upMsg) }
                if (upMsg.value.isNotEmpty()) Text(upMsg.value, color = MaterialTheme.colorScheme.secondary)
                OutlinedButton({ uri.openUri(Beta.checklistUrl) }, Modifier.fillMaxWidth()) { Text(L("体验清单", "Test checklist")) }
            }
            // Placed outside the if, so an error stays visible even after the branch changes.
            msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
