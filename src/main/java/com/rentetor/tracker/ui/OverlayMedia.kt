package com.rentetor.tracker.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import com.rentetor.tracker.util.L
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope

/** Writes [bmp] to Pictures/Snowprint (PNG keeps the card's transparency, else JPEG); returns the message. */
internal fun Context.saveImage(bmp: Bitmap, png: Boolean): String = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "snowprint_overlay_${System.currentTimeMillis()}.${if (png) "png" else "jpg"}")
        put(MediaStore.MediaColumns.MIME_TYPE, if (png) "image/png" else "image/jpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Snowprint")
    }
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    contentResolver.openOutputStream(uri)!!.use {
        bmp.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 92, it)
    }
    L("已保存到相册 Pictures/Snowprint", "Saved to Pictures/Snowprint")
}.getOrElse { L("保存失败", "Couldn\u2019t save") }

/** A picked photo, sampled down to at most about 2048 px and turned upright by its EXIF. */
internal fun Context.loadPhoto(u: Uri): Bitmap? = runCatching { decodeSampled(this, u, 2048) }.getOrNull()

/** When the clip was shot (epoch ms, from its creation date), or null if unknown. */
internal fun videoStartMs(r: MediaMetadataRetriever): Long? {
    val s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE) ?: return null
    // e.g. "20250114T093012.000Z", in UTC.
    val f = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return runCatching { f.parse(s.take(15))?.time }.getOrNull()
}

/** Bakes the card into the photo at [place] (the default spot when none) and saves it. */
internal suspend fun CoroutineScope.buildOverlayPhoto(b: Bitmap, place: Place?, d: DiaryData, tr: OverlayTrack,
    ctx: Context, showStats: Boolean, backing: Float): String =
    OverlaySaveTask(b, place ?: Place(), d, tr, ctx, mutableStateOf(showStats), mutableFloatStateOf(backing))(this)
