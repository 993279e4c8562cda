/*
 * Turns an image picked from the album into QR text. If no text comes back, only the hint changes.
 * Decoded text clears lastBad and goes to onText along with the navigation, scope and state
 * holders.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the picked image and decodes a QR code from it off the main thread.
internal suspend fun handleAlbumPick(
    ctx: Context,
    uri: Uri,
    hint: MutableState<String>,
    lastBad: MutableState<String>,
    nav: NavController,
    scope: CoroutineScope,
    handled: MutableState<Boolean>
) {
    // Any exception from loading or decoding becomes null, so it gets the same hint as a picture
    // with no code.
    val text = try {
        withContext(Dispatchers.Default) {
            val bmp = loadPickedBitmap(ctx, uri)
            decodeQr(bmp)
        }
    } catch (t: Throwable) { null }
    if (text == null) {
        hint.value = L("这张图里没找到二维码，换一张清楚一点的试试", "No QR code found in that picture. Try a clearer one.")
    } else {
        lastBad.value = ""
        onText(ctx, nav, scope, handled, lastBad, hint, text)
    }
}
