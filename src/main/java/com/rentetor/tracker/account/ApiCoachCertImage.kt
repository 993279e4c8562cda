/*
 * Decodes Base64 text into a Bitmap, giving null when the bytes are no decodable image.
 */
package com.rentetor.tracker.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

fun Api.decodeCoachCertImage(b64: String): Bitmap? {
    val bytes = Base64.decode(b64, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
