/*
 * Row-scoped label that reads as a settings prompt once asked is true, and as a camera request
 * before that.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L

@Composable
internal fun RowScope.AllowCameraLabel(
    asked: MutableState<Boolean>
) {
    Text(
        text = if (asked.value) L("去设置", "Open settings") else L("允许相机", "Allow camera")
    )
}
