package com.rentetor.tracker.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Render text as a QR bitmap with error correction M and a quiet zone of 2. */
fun qrBitmap(text: String, size: Int = 720, dark: Int = Color.BLACK, light: Int = Color.WHITE): Bitmap {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 2,
        EncodeHintType.CHARACTER_SET to "UTF-8"
    )
    // The encoder may return a matrix larger than size when the content needs more modules, so the
    // bitmap dimensions come from the matrix.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val w = matrix.width
    val h = matrix.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val row = y * w
        // Pixels go in row-major order at index y * w + x, as createBitmap expects.
        for (x in 0 until w) pixels[row + x] = if (matrix.get(x, y)) dark else light
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}

/** Splits a 6-character short code into two groups of three, e.g. "428 173". */
fun prettyShort(s: String): String =
    if (s.length == 6) "${s.substring(0, 3)} ${s.substring(3)}" else s
