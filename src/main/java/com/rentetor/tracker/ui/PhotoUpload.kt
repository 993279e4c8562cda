/*
 * Uploads one picked image for a course by decoding it off the main thread, shrinking it,
 * JPEG-encoding it, posting it, then updating the caller's Compose state; any exception along the
 * way ends up as the message in err.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.rentetor.tracker.account.Api
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 课程照片上传：缩到 1600px、JPEG85 后上传，返回的 photo 追加到 photos；失败时写入 err，最后 uploading 减一。
 */
suspend fun uploadCoursePhoto(
    id: String, ctx: Context, uri: Uri,
    photos: SnapshotStateList<Pair<String, String>>,
    err: MutableState<String?>, uploading: MutableIntState,
) {
    runCatching {
        val src = withContext(Dispatchers.IO) { loadPickedBitmap(ctx, uri) }
        val m = maxOf(src.width, src.height)
        // Keeps the aspect ratio with the longer side at 1600 px, e.g. 4000x3000 becomes
        // 1600x1200; integer division truncates odd results.
        val scaled = if (m > 1600) Bitmap.createScaledBitmap(src, src.width * 1600 / m, src.height * 1600 / m, true) else src
        val bos = ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG, 85, bos)
        Api.coursePhoto(id, bos.toByteArray())
    }.onSuccess { photos.add(it) }
        .onFailure { err.value = it.message }
    // Reached after both success and failure, so each call lowers the counter by one.
    uploading.intValue = uploading.intValue - 1
}
