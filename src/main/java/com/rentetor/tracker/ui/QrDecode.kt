package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.rentetor.tracker.util.ImageUtil
import com.rentetor.tracker.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/** The text of the QR code in [bmp], or null when none is found. */
fun decodeQr(bmp: Bitmap): String? {
    val w = bmp.width; val h = bmp.height
    val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
    val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, px))), hints).text }.getOrNull()
}

/** A picked picture, scaled down to at most about 2000 px and turned upright by its EXIF. */
suspend fun loadPickedBitmap(ctx: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    decodeSampled(ctx, uri, 2000) ?: error(L("无法读取图片", "Cannot read the image"))
}

/** The picture at [uri], sampled down by powers of two while its longest side stays at least [side] px,
 *  and turned upright by its EXIF; null when it can't be decoded. */
internal fun decodeSampled(ctx: Context, uri: Uri, side: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= side) sample *= 2
    return ctx.contentResolver.openInputStream(uri)!!.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }?.let { ImageUtil.rotateByExif(ctx, uri, it) }
}
