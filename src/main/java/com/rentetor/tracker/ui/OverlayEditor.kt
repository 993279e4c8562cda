/*
 * Lays a day's stats card over a photo or clip the user picks. The picker opens as soon as the
 * editor appears. Its result goes through OverlayUriCallback into overlayUriLambda, which stores
 * the Uri and loads the background and sync note in a coroutine. The preview renders the card at
 * 540 px from the stats toggle and the backing slider; the user drags it into place. Saving or
 * exporting then runs on the same scope and reports through msg, busy and prog. Most of this state
 * is keyed on video, so switching between photo and clip starts over.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.util.L
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Puts the day's stats card on the user's own photo ([video] false) or clip ([video] true):
 *  pick, drag/resize the card, then save the photo or export the clip. */
@Composable
internal fun OverlayEditor(d: DiaryData, video: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The track is rebuilt only for a different diary.
    val tr = remember(d) { OverlayTrack(d) }
    // Keyed on video: switching mode resets the card position, the picked media, the note, the
    // message and the exported file.
    val place = remember(video) { Place() }
    val uri = remember(video) { mutableStateOf<Uri?>(null) }
    val bg = remember(video) { mutableStateOf<Bitmap?>(null) }
    val note = remember(video) { mutableStateOf<String?>(null) }
    val msg = remember(video) { mutableStateOf<String?>(null) }
    // overlayUriLambda bumps this after each background load, and the preview is given it to react
    // to the new picture.
    val tick = remember { mutableStateOf(0) }
    val showStats = remember { mutableStateOf(true) }
    // The backing opacity starts at 0.55, within the slider's default 0 to 1 range.
    val backing = remember { mutableFloatStateOf(0.55f) }
    val busy = remember { mutableStateOf(false) }
    val prog = remember { mutableFloatStateOf(0f) }
    val out = remember(video) { mutableStateOf<File?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        OverlayUriCallback(onClose, scope, uri, bg, note, msg, video, ctx, tr, tick)(it)
    }
    val pick = {
        picker.launch(PickVisualMediaRequest(
            if (video) ActivityResultContracts.PickVisualMedia.VideoOnly else ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    // Runs once per value of video, so the picker opens on entry and again after a mode switch.
    LaunchedEffect(video) { pick() }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val b = bg.value
        // Until a background is loaded, only the prompt shows, with no preview or buttons.
        if (b == null) {
            Text(L("请选择一张" + if (video) "视频" else "照片", if (video) "Choose a video" else "Choose a photo"))
        } else {
            // The card is re-rendered only when the diary, the stats toggle or the backing
            // changes; dragging it does not re-render it.
            val preview = remember(d, showStats.value, backing.floatValue) {
                OverlayArt.render(d, tr, 540, showStats.value, backing.floatValue).asImageBitmap()
            }
            BoxWithConstraints(Modifier.fillMaxWidth().height(360.dp)) {
                OverlayPreviewContent(b, showStats, place, preview, tick)(this)
            }
            note.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                FilterChip(selected = showStats.value, onClick = { showStats.value = !showStats.value },
                    label = { Text(L("显示数据", "Show stats")) })
                Text(L("底色", "Backing"), style = MaterialTheme.typography.bodySmall)
                Slider(value = backing.floatValue, onValueChange = { backing.floatValue = it }, modifier = Modifier.weight(1f))
            }
            // The progress bar is only for a clip export; a photo save shows none.
            if (busy.value && video) LinearProgressIndicator(progress = { prog.floatValue }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { pick() }, modifier = Modifier.weight(1f)) { ChooseAnotherLabel(video) }
                // busy is set and the message cleared before launching, and the button stays
                // disabled until the action resets busy.
                Button(
                    onClick = {
                        busy.value = true; msg.value = null
                        scope.launch { ctx.exportOverlayAction(video, d, tr, place, b, showStats, backing, msg, uri, prog, out, busy) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                ) { Text(if (video) L("导出视频", "Export video") else L("保存照片", "Save photo")) }
            }
            // Saves only the card, without the background, and reports through msg.
            TextButton(onClick = { scope.launch { ctx.updateOverlayImageMessage(d, tr, showStats, backing, msg) } }) {
                Text(L("只存仪表盘（透明 PNG）", "Save the card only (transparent PNG)"))
            }
            // Sharing is offered only once an export has set out.
            out.value?.let { f ->
                OutlinedButton(onClick = { DiaryVideoMaker.share(ctx, f) }, modifier = Modifier.fillMaxWidth()) {
                    Text(L("📤 分享视频", "📤 Share video"))
                }
            }
        }
        // The message shows even when no background is loaded.
        msg.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        TextButton(onClick = onClose) { Text(L("关闭", "Close")) }
    }
}

/** The picker's result: a new pick is loaded as the background (with the sync note for a clip);
 *  cancelling before anything was picked closes the editor. */
@Suppress("UNCHECKED_CAST")
internal fun overlayUriLambda(onNone: () -> Any?, scope: CoroutineScope, uriL: MutableState<*>, bgL: MutableState<*>,
    noteL: MutableState<*>, msgL: MutableState<*>, video: Boolean, ctx: Context, tr: OverlayTrack,
    tickL: MutableState<*>, uri: Uri?): Any? {
    // A cancelled pick with nothing chosen before closes the editor through onNone and returns its
    // result. When media was already picked, the current choice is kept and null is returned.
    if (uri == null) return if (uriL.value == null) onNone() else null
    (uriL as MutableState<Uri?>).value = uri
    (msgL as MutableState<String?>).value = null
    // Returns the load Job. The tick only advances after loading finishes, so observers see the
    // new background, not a half-loaded state.
    return scope.launch {
        // The states arrive untyped and are cast back to the types OverlayEditor created them
        // with; another type would fail here at runtime.
        loadPickedMedia(video, ctx, uri, bgL as MutableState<Bitmap?>, tr, noteL as MutableState<String?>)
        (tickL as MutableState<Int>).value++
    }
}
