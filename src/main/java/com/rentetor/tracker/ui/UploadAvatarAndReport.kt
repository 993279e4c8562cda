/*
 * Uploads the bitmap as the avatar, then reports either a localized success text or the failure's
 * message through msg, and clears busy.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.util.L

internal suspend fun uploadAvatarAndReport(ok: Bitmap, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching { Api.uploadAvatar(ok) }
        .onSuccess { setMeMessage(msg, L("\u5934\u50cf\u5df2\u66f4\u65b0", "Photo updated")) }
        .onFailure { setMeMessage(msg, it.message) }
    // Runs after either outcome, so busy is reset whether or not the upload failed.
    setMeBusy(busy, false)
}
