/*
 * Builds a settings card for making a replay clip of the session. The user can choose the whole
 * session or a range of run segments, and the card then calls DiaryVideoMaker.make in a coroutine
 * while showing its progress. The card shows exactly one of three things: the progress view while
 * busy is true, otherwise a looping preview with save and share buttons once out holds a file,
 * otherwise the make button. Feedback text stays under the card across these states and is cleared
 * each time a new generation starts.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.util.L
import java.io.File
import kotlinx.coroutines.launch

/**
 * 轨迹回放短片：可选跑段范围，生成后预览、存相册或分享。
 */
@Composable
fun DiaryVideoSection(d: DiaryData, mountain: Bitmap?, attribution: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // 跑段范围：默认整趟。
    val runs = remember(d) { d.analysis.segments.count { it.type == SegType.RUN } }
    val rangeAll = remember { mutableStateOf(true) }
    val startRun = remember { mutableIntStateOf(0) }
    // The end index starts at the last run, for example 3 when there are 4 runs, and is held at 0
    // when there are no runs.
    val endRun = remember { mutableIntStateOf((runs - 1).coerceAtLeast(0)) }

    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    val out = remember { mutableStateOf<File?>(null) }
    val feedback = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(L("🎬 轨迹回放视频", "🎬 Track replay video"), style = MaterialTheme.typography.titleMedium)
        Text(
            L("竖屏 15 秒，适合抖音、小红书。不带音乐，发布时用平台曲库选一首就好。", "15-second vertical video. No music: pick a track in the app you post to."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (runs > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = rangeAll.value, onClick = { rangeAll.value = true }, label = { Text(L("整趟", "Whole session")) })
                FilterChip(selected = !rangeAll.value, onClick = { rangeAll.value = false }, label = { Text(L("选跑段", "Some runs")) })
            }
            if (!rangeAll.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("从第 ${startRun.intValue + 1} 趟", "From run ${startRun.intValue + 1}"), modifier = Modifier.weight(1f))
                    TextButton(onClick = { if (startRun.intValue > 0) startRun.intValue -= 1 }) { Text("−") }
                    // Raising the start pushes the end along so the end is never below the start;
                    // for example, start 2 and end 2 become 3 and 3.
                    TextButton(onClick = { if (startRun.intValue < runs - 1) { startRun.intValue += 1; if (endRun.intValue < startRun.intValue) endRun.intValue = startRun.intValue } }) { Text("+") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("到第 ${endRun.intValue + 1} 趟", "To run ${endRun.intValue + 1}"), modifier = Modifier.weight(1f))
                    // The end cannot drop below the start, so the chosen range always holds at
                    // least one run.
                    TextButton(onClick = { if (endRun.intValue > startRun.intValue) endRun.intValue -= 1 }) { Text("−") }
                    TextButton(onClick = { if (endRun.intValue < runs - 1) endRun.intValue += 1 }) { Text("+") }
                }
            }
        }

        // Copying the state into a local val lets the null check below smart-cast it for use
        // inside the lambdas.
        val outputFile = out.value
        if (busy.value) {
            Text(L("正在生成… ${(progress.floatValue * 100).toInt()}%", "Making… ${(progress.floatValue * 100).toInt()}%"), style = MaterialTheme.typography.bodySmall)
            // Progress is a fraction from 0 to 1; the label multiplies by 100 and truncates, so
            // 0.437 shows as 43%.
            LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
        } else if (outputFile != null) {
            // 已出片：用 VideoView 循环播放预览
            AndroidView(
                factory = { c ->
                    VideoView(c).apply { setVideoPath(outputFile.path); setOnPreparedListener { it.isLooping = true; start() } }
                },
                modifier = Modifier.fillMaxWidth().height(360.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The string returned by saveToGallery becomes the feedback line shown at the
                // bottom of the card.
                Button(onClick = { feedback.value = DiaryVideoMaker.saveToGallery(ctx, outputFile) }, modifier = Modifier.weight(1f)) { Text(L("💾 存相册", "💾 Save to gallery")) }
                OutlinedButton(onClick = { DiaryVideoMaker.share(ctx, outputFile) }, modifier = Modifier.weight(1f)) { Text(L("📤 分享", "📤 Share")) }
            }
            // Clearing out only returns the card to the make button; nothing shown here removes
            // the file.
            TextButton(onClick = { out.value = null }) { Text(L("重新生成", "Regenerate")) }
        } else {
            Button(
                onClick = {
                    busy.value = true; progress.floatValue = 0f; feedback.value = null
                    val r = if (rangeAll.value || runs < 2) null else startRun.intValue..maxOf(startRun.intValue, endRun.intValue)
                    scope.launch {
                        // Any exception from make is caught here and only sets the feedback text;
                        // the progress callback writes each reported fraction into state, which
                        // redraws the bar.
                        val file = runCatching {
                            DiaryVideoMaker.make(ctx, d, r, mountain, attribution) { progress.floatValue = it }
                        }.onFailure { feedback.value = L("视频生成失败，请再试一次", "Could not make the video, please try again") }
                        // On failure getOrNull gives null, so the card falls back to the make
                        // button instead of a preview.
                        out.value = file.getOrNull()
                        // busy is cleared only after out is set, so the card moves straight from
                        // the progress view to the preview or the button.
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(L("🎥 生成 15 秒短片", "🎥 Make 15-second clip")) }
        }
        feedback.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    }
}
