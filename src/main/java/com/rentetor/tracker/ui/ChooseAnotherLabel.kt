/*
 * Shows a row label for picking a different video or photo, chosen by the flag.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rentetor.tracker.util.L

@Composable internal fun RowScope.ChooseAnotherLabel(video: Boolean) =
    Text(L("换一个" + if (video) "视频" else "照片", "Choose another"))
