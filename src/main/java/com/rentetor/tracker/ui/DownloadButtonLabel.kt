/*
 * Renders the text of a download button inside a row; reading the shared downloading state makes
 * the label recompose between an in-progress line and the OSM-data description.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L

@Composable
private fun RowScope.DownloadButtonLabel(downloading: MutableState<Boolean>) {
    Text(
        if (downloading.value) L("下载中…", "Downloading…")
        else L(
            "下载 OSM 数据（可直接点选缆车站，并叠加雪道检查对齐）",
            "Download OSM data " +
                "(pick lift stations directly and overlay pistes to check alignment)",
        )
    )
}
