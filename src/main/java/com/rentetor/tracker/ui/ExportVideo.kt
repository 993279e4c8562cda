package com.rentetor.tracker.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Exports [item] to [out] with the overlays; null when the export fails. Runs on the main looper. */
internal suspend fun transform(ctx: Context, item: MediaItem, overlays: List<TextureOverlay>, frameRate: Int?,
    out: File, progress: (Float) -> Unit): File? = withContext(Dispatchers.Main) {
    out.parentFile?.mkdirs()
    val edited = EditedMediaItem.Builder(item)
        .setEffects(Effects(listOf(), listOf(OverlayEffect(overlays))))
        .apply { if (frameRate != null) setFrameRate(frameRate) }.build()
    suspendCancellableCoroutine { cont ->
        val t = Transformer.Builder(ctx).addListener(ExportListener(cont, out)).build()
        cont.invokeOnCancellation(ExportCancelHandler(t))
        t.start(edited, out.path)
        launch { pollExportProgress(cont, t, ProgressHolder(), progress) }
    }
}

/** The picked clip with the stats card burnt in at [place]; the dot follows the clip's own time
 *  when it was shot that day, else the whole track runs over the clip's length. */
internal suspend fun Context.exportVideo(u: Uri, d: DiaryData, tr: OverlayTrack, place: Place?,
    showStats: Boolean, backing: Float, progress: (Float) -> Unit): File? {
    val r = MediaMetadataRetriever()
    val meta = runCatching {
        r.setDataSource(this, u)
        fun num(k: Int) = r.extractMetadata(k)?.toLongOrNull() ?: 0L
        val rot = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0L
        val w = num(if (rot) MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT else MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        Triple(w, num(MediaMetadataRetriever.METADATA_KEY_DURATION), videoStartMs(r))
    }.getOrNull()
    runCatching { r.release() }
    val (vw, durMs, start) = meta ?: return null
    val sync = start != null && start >= tr.t0 - 60_000L && start <= tr.t1
    val p = place ?: Place()
    // Anchors are in normalised device coordinates: the card's top-left corner on the placed spot.
    val settings = StaticOverlaySettings.Builder()
        .setOverlayFrameAnchor(-1f, 1f)
        .setBackgroundFrameAnchor(p.left * 2f - 1f, 1f - p.top * 2f)
        .build()
    val ow = (p.width * vw).roundToInt().coerceAtLeast(64)
    val overlay = ExportOverlay(sync, start ?: 0L, tr, durMs, d, ow, showStats, backing, settings)
    val out = File(File(cacheDir, "export"), "snowprint_overlay_${System.currentTimeMillis()}.mp4")
    return transform(this, MediaItem.fromUri(u), listOf(overlay), null, out, progress)
}
