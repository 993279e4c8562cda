/*
 * Center-crops the bitmap to a square, scales it to 256×256 and returns JPEG bytes at quality 85.
 */
package com.rentetor.tracker.account

suspend fun uploadAvatarJpg(src: android.graphics.Bitmap): ByteArray {
    val sq = kotlin.math.min(src.width, src.height)
    // For a 400×300 source, sq is 300 and the crop starts at x 50, y 0.
    val cropped = android.graphics.Bitmap.createBitmap(
        src, (src.width - sq) / 2, (src.height - sq) / 2, sq, sq
    )
    val scaled = android.graphics.Bitmap.createScaledBitmap(cropped, 256, 256, true)
    val bos = java.io.ByteArrayOutputStream()
    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, bos)
    return bos.toByteArray()
}
