/*
 * Fills a row-scoped button with a progress spinner while a download runs, or a cloud icon
 * otherwise, followed by a bilingual label chosen by whether the resort already has an OSM file.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.util.L

/** Spinner-or-icon plus label for the OSM download button. */
@Composable
private fun RowScope.DownloadButtonContent(downloading: MutableState<Boolean>, resort: State<Resort?>) {
    // The shared flag is read on each recomposition, so the spinner and icon swap as soon as the
    // caller flips it.
    if (downloading.value) {
        CircularProgressIndicator(Modifier.size(18.dp).padding(end = 4.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.CloudDownload, null, Modifier.padding(end = 6.dp))
    }
    // A null resort is handled like one without an OSM file, so it gets the first-download label.
    val label = if (resort.value?.osmFile == null)
        L("从 OSM 下载雪道和缆车", "Download pistes and lifts from OSM")
    else L("重新下载 / 更新", "Download again / update")
    Text(label)
}
