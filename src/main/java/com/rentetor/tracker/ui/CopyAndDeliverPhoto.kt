/*
 * Suspends until the IO copy returns, then passes the resulting file to onPicked.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 上把照片拷进缓存并回调结果。
 */
internal suspend fun copyAndDeliverPhoto(onPicked: (File) -> Unit, ctx: Context, uri: Uri) {
    val file = withContext(Dispatchers.IO) { copyPickedPhoto(ctx, uri) }
    // Runs back on the caller's dispatcher, not on IO.
    onPicked(file)
}
