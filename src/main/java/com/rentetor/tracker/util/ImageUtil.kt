/*
 * Moves photos between content URIs, the cache and app storage. The cache "camera" folder holds
 * picked copies and camera targets. importMap turns a source file into a stored JPEG map whose
 * longest side is at most MAX_SIDE and whose EXIF rotation is applied. exifLatLon and rotateByExif
 * read EXIF metadata and fall back to null or 0 when it cannot be read.
 */
package com.rentetor.tracker.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

object ImageUtil {

    /**
     * width and height are measured after scaling and rotation, so a 90° rotation swaps the source
     * sides.
     */
    data class Imported(val path: String, val width: Int, val height: Int)

    const val MAX_SIDE = 4096

    /** Copies a content Uri into app cache; returns the cached file. */
    fun copyUriToCache(ctx: Context, uri: Uri): File {
        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
        val out = File(dir, "pick_${System.currentTimeMillis()}.jpg")
        ctx.contentResolver.openInputStream(uri)!!.use { input ->
            out.outputStream().use { input.copyTo(it) }
        }
        return out
    }

    fun newCameraFile(ctx: Context): Pair<File, Uri> {
        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
        val f = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        // The camera app writes into this URI, and the file is not created here.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        return f to uri
    }

    /** Returns EXIF [lat, lon] if present, else null. */
    fun exifLatLon(file: File): DoubleArray? = runCatching {
        val e = ExifInterface(file)
        val ll = e.latLong
        ll
    }.getOrNull()

    /** Downscale/rotate and persist into app storage. */
    suspend fun importMap(ctx: Context, src: File): Imported = withContext(Dispatchers.IO) {
        // Decode bounds first
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.absolutePath, bounds)
        var sample = 1
        val longest = max(bounds.outWidth, bounds.outHeight)
        // inSampleSize is doubled while half the longest side is still at least MAX_SIDE. For a
        // longest side of 10000: 10000/2=5000 ≥ 4096 gives sample 2, then 10000/4=2500 stops, so
        // about 5000 pixels are decoded.
        while (longest / (sample * 2) >= MAX_SIDE) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = BitmapFactory.decodeFile(src.absolutePath, opts)
            ?: error(L("无法读取图片", "Cannot read the image"))

        val rot = runCatching { ExifInterface(src).rotationDegrees }.getOrDefault(0)
        // Sampling can leave the bitmap above MAX_SIDE, as in 5000 pixels, which then scales by
        // 4096/5000 ≈ 0.82.
        val scale = if (max(bmp.width, bmp.height) > MAX_SIDE) MAX_SIDE.toFloat() / max(bmp.width, bmp.height) else 1f
        if (rot != 0 || scale != 1f) {
            // Scaling comes first and rotation second, and one createBitmap call applies both.
            val m = Matrix().apply { postScale(scale, scale); postRotate(rot.toFloat()) }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }

        val dir = File(ctx.filesDir, "maps").apply { mkdirs() }
        val out = File(dir, "map_${System.currentTimeMillis()}.jpg")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        Imported(out.absolutePath, bmp.width, bmp.height)
    }

    fun load(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    /** Rotate a bitmap by its source's EXIF orientation. */
    fun rotateByExif(ctx: Context, uri: Uri, bmp: Bitmap): Bitmap {
        // When EXIF cannot be read, rotation falls back to 0 and the same bitmap is returned
        // unchanged.
        val rot = runCatching {
            ctx.contentResolver.openInputStream(uri)!!.use { ExifInterface(it).rotationDegrees }
        }.getOrDefault(0)
        if (rot == 0) return bmp
        val m = Matrix().apply { postRotate(rot.toFloat()) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }
}
