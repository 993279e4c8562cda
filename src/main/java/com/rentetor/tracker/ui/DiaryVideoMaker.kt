package com.rentetor.tracker.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.effect.BitmapOverlay
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.util.L
import java.io.File

/** The 15-second vertical track replay: the day's card drawn over the ink mountain, its trail
 *  growing from the first to the last chosen run. */
object DiaryVideoMaker {
    private const val DUR_MS = 15_000L

    suspend fun make(ctx: Context, d: DiaryData, runs: IntRange?, mountain: Bitmap?, attribution: String,
        progress: (Float) -> Unit): File {
        val tr = OverlayTrack(d)
        val segs = d.analysis.segments.filter { it.type == SegType.RUN }
        val from = if (runs == null) tr.t0 else segs[runs.first].startTime
        val to = if (runs == null) tr.t1 else segs[runs.last].endTime
        val dir = File(ctx.cacheDir, "export").apply { mkdirs() }
        // Still background: the mountain (cropped to 9:16) or plain night blue, with the attribution.
        val bg = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val c = Canvas(bg)
        c.drawColor(0xFF14202E.toInt())
        if (mountain != null) {
            val w = minOf(mountain.width, mountain.height * 9 / 16)
            val h = minOf(mountain.height, mountain.width * 16 / 9)
            val l = (mountain.width - w) / 2; val t = (mountain.height - h) / 2
            c.drawBitmap(mountain, Rect(l, t, l + w, t + h), Rect(0, 0, 1080, 1920), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        if (attribution.isNotBlank()) c.drawText(attribution, 40f, 1880f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 24f; color = 0x99FFFFFF.toInt() })
        val bgFile = File(dir, "diary_video_bg.png")
        bgFile.outputStream().use { bg.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val overlay = object : BitmapOverlay() {
            var key = Long.MIN_VALUE
            var cache: Bitmap? = null
            override fun getBitmap(presentationTimeUs: Long): Bitmap {
                // Redrawn at most every 100 ms of video.
                val bucket = presentationTimeUs / 100_000L
                if (bucket != key || cache == null) {
                    key = bucket
                    val ms = from + ((to - from) * (presentationTimeUs / 1000.0 / DUR_MS)).toLong()
                    cache = OverlayArt.render(d, tr, 960, true, 0.6f, ms, ms)
                }
                return cache!!
            }
        }
        val item = MediaItem.Builder().setUri(Uri.fromFile(bgFile)).setImageDurationMs(DUR_MS).build()
        val out = File(dir, "snowprint_replay_${d.key}.mp4")
        return transform(ctx, item, listOf(overlay), 30, out, progress) ?: error("export failed")
    }

    /** Copies [f] to Movies/Snowprint; returns the message. */
    fun saveToGallery(ctx: Context, f: File): String = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Snowprint")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { o -> f.inputStream().use { it.copyTo(o) } }
        L("已保存到相册 Movies/Snowprint", "Saved to Movies/Snowprint")
    }.getOrElse { L("保存失败，请用「分享」", "Couldn\u2019t save; please use Share") }

    /** Opens the share sheet for [f] (it lies in cacheDir/export, under the FileProvider). */
    fun share(ctx: Context, f: File) {
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        val intent = Intent(Intent.ACTION_SEND).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { ctx.startActivity(Intent.createChooser(intent, L("分享视频", "Share video"))) }
    }
}
