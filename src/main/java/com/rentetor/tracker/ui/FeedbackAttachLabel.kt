/*
 * Draws the screenshot button's content as an image icon followed by text that depends on whether
 * image already holds a bitmap.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L

@Composable
internal fun RowScope.FeedbackAttachLabel(image: MutableState<Bitmap?>) {
    Icon(Icons.Filled.Image, null)
    // A null image gives the attach wording and any bitmap gives the change wording; the leading
    // space separates the text from the icon.
    Text(L(if (image.value == null) " 附一张截图" else " 换一张截图", if (image.value == null) " Attach a screenshot" else " Change screenshot"))
}
