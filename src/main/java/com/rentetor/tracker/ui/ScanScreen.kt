package com.rentetor.tracker.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.rentetor.tracker.PendingOpen
import com.rentetor.tracker.qr.QrIntake
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 扫一扫：相机取景、从相册选图、手输 6 位码。 */
@Composable
fun ScanScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val hint = remember { mutableStateOf(L("把二维码放进框里", "Fit the QR code inside the frame")) }
    val lastBad = remember { mutableStateOf("") }
    val handled = remember { mutableStateOf(false) }
    val torch = remember { mutableStateOf(false) }
    val asked = remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    var view by remember { mutableStateOf<DecoratedBarcodeView?>(null) }
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it; asked.value = true }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { handleAlbumPick(ctx, uri, hint, lastBad, nav, scope, handled) }
    }
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) view?.resume() else if (e == Lifecycle.Event.ON_PAUSE) view?.pause()
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer, view)
    }
    Scaffold(topBar = { BackTopBar(L("扫一扫", "Scan"), nav) }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (granted) AndroidView(
                factory = { c ->
                    DecoratedBarcodeView(c).apply {
                        setStatusText("")
                        decodeContinuous { r -> r.text?.let { onText(ctx, nav, scope, handled, lastBad, hint, it) } }
                        resume()
                        view = this
                    }
                },
                modifier = Modifier.fillMaxWidth().height(340.dp),
            ) else Button(onClick = {
                if (!asked.value) perm.launch(Manifest.permission.CAMERA)
                else ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
            }) { AllowCameraLabel(asked) }
            Text(hint.value, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (granted) OutlinedButton(onClick = {
                    torch.value = !torch.value
                    if (torch.value) view?.setTorchOn() else view?.setTorchOff()
                }) { TorchLabel(torch) }
                OutlinedButton(onClick = { pick.launch("image/*") }) {
                    Icon(Icons.Filled.Image, contentDescription = null)
                    Text(L(" 从相册选", " From album"))
                }
            }
            OutlinedTextField(
                code, { code = it.filter(Char::isDigit).take(6) },
                label = { Text(L("或输入 6 位邀请码", "Or type the 6-digit code")) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Button(onClick = { lastBad.value = ""; onText(ctx, nav, scope, handled, lastBad, hint, code) }, enabled = code.length == 6) {
                Text(L("确定", "OK"))
            }
        }
    }
}

/**
 * What a scanned or typed text does: our codes go to QrIntake (QrWelcomeHost takes over) and the
 * app's own links to PendingOpen (AppNav opens them with openLink); anything else shows a hint once
 * per distinct text.
 */
internal fun onText(
    ctx: Context, nav: NavController, scope: CoroutineScope, handled: MutableState<Boolean>,
    lastBad: MutableState<String>, hint: MutableState<String>, text: String,
) {
    if (handled.value) return
    val t = text.trim()
    val ref = QrIntake.parse(t, allowShort = true)
    when {
        ref != null -> { handled.value = true; QrIntake.offer(ctx, ref); nav.popBackStack() }
        t.startsWith("snowprint://") -> { handled.value = true; nav.popBackStack(); PendingOpen.target.value = t }
        t != lastBad.value -> {
            lastBad.value = t
            hint.value = L("这不是本应用的二维码：$t", "This isn't one of our codes: $t")
        }
    }
}
