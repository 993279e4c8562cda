/*
 * Renders the offline-pack part of a resort detail list item: either a downloaded notice with a
 * clear action or a download button, plus any error text below. All pack status lives in
 * MutableState values owned by the caller, which this composable reads and writes through small
 * accessor functions, so each change triggers recomposition. A download press sets busy and clears
 * the error, then launches runPackDownload on the given scope, which hands the same states to
 * downloadResortPack.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ResortDetailItemContent(
    scope: CoroutineScope,
    ctx: Context,
    slug: String,
    packReady: MutableState<Boolean>,
    packBusy: MutableState<Boolean>,
    packErr: MutableState<String?>,
    packProgress: MutableState<Float>,
) {

    fun startDownload() {
        // Both states are set synchronously before the coroutine starts, so the button is disabled
        // on the next recomposition and an error from an earlier attempt disappears at once.
        writePackBusy(packBusy, true); writePackErr(packErr, null)
        // The download is launched in the caller's scope, so cancelling that scope cancels it.
        scope.launch {
            runPackDownload(ctx, slug, packProgress, packBusy, packReady, packErr)
        }
    }

    Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (readPackReady(packReady)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("已下载离线雪道图", "Offline map downloaded"),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                // Clearing deletes the stored pack for this slug and sets ready to false, which
                // swaps this row back to the download button.
                TextButton(onClick = {
                    PackStore.clear(ctx, slug)
                    writePackReady(packReady, false)
                }) { Text(L("清除", "Clear"), fontSize = 11.sp) }
            }
        } else {
            // Disabled while busy, so repeated taps during a running download don't launch another
            // one for the same slug.
            Button(onClick = ::startDownload,
                   enabled = !readPackBusy(packBusy),
                   modifier = Modifier.fillMaxWidth()) {
                // The label reads busy and progress itself and updates as downloadResortPack
                // changes them.
                ResortDetailDownloadLabel(busy = packBusy, progress = packProgress)
            }
        }
        // The error sits outside the if/else, so it shows beneath whichever branch is displayed.
        val err = readPackErr(packErr)
        if (err != null) {
            Text(err, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
        }
    }
}

/**
 * Busy is cleared when the download ends, whatever the result. Progress keeps its last value.
 */
internal suspend fun runPackDownload(
    ctx: Context, slug: String,
    progress: MutableState<Float>, busy: MutableState<Boolean>,
    ready: MutableState<Boolean>, err: MutableState<String?>,
) = downloadResortPack(ctx, slug, progress, busy, ready, err)

/**
 * Each accessor touches value directly; reads made during composition subscribe this composable to
 * that state.
 */
internal fun writePackBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun writePackErr(s: MutableState<String?>, v: String?) { s.value = v }
internal fun writePackReady(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readPackReady(s: MutableState<Boolean>): Boolean = s.value
internal fun readPackBusy(s: MutableState<Boolean>): Boolean = s.value
internal fun readPackErr(s: MutableState<String?>): String? = s.value
