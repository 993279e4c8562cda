/*
 * Runs the save-then-download flow for the resort form. The entered fields are saved first, and
 * only the saved resort is handed to the OSM download. The outcome becomes a bilingual message
 * with piste and lift counts, plus a hint when no lines came back, or else an error text. The
 * downloading flag is cleared when saving yields nothing, on cancellation and after the download
 * finishes.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.util.L
import kotlin.coroutines.cancellation.CancellationException

/** Save the form and download its OSM piste data. */
private class ResortEditDownload(
    private val valid: Boolean,
    private val db: AppDatabase,
    private val resort: State<Resort?>,
    private val name: MutableState<String>,
    private val country: MutableState<String>,
    private val lat: MutableState<String>,
    private val lon: MutableState<String>,
    private val radius: MutableState<Float>,
    private val ctx: Context,
    private val osmMsg: MutableState<String?>,
    private val downloading: MutableState<Boolean>
) {
    suspend fun run() {
        val saved = saveResort(valid, db, resort, name, country, lat, lon, radius, ctx)
        // A null from saveResort ends the flow with no download and no message.
        if (saved == null) {
            downloading.value = false
            return
        }
        // Any exception from the download, except cancellation, becomes a user-facing message instead
        // of escaping the coroutine.
        runCatching { OsmRepository.download(ctx, saved) }
            .onSuccess { data ->
                osmMsg.value =
                    L(
                        "下载完成：${data.pistes.size} 条雪道，${data.lifts.size} 条缆车",
                        "Downloaded: ${data.pistes.size} pistes, ${data.lifts.size} lifts"
                    ) + (
                        if (data.lines.isEmpty()) L("（该区域 OSM 暂无雪道数据，可检查位置和半径）",
                            " (no OSM piste data here yet; check the location and radius)") else ""
                        )
            }
            .onFailure { e ->
                if (e is CancellationException) {
                    // On cancellation the flag is cleared and the exception is rethrown, so the
                    // coroutine still stops and no download-failed message is shown.
                    downloading.value = false
                    throw e
                }
                osmMsg.value =
                    L("下载失败：${e.message}（Overpass 服务繁忙时请稍后重试）",
                        "Download failed: ${e.message} (if Overpass is busy, try again later)")
            }
        // This is reached after success or a non-cancellation failure, so the button leaves its
        // spinner state either way.
        downloading.value = false
    }
}
