/*
 * Builds the offline-pack button text from two shared state holders: while busy it shows the
 * percent done, after partial progress it offers to continue, otherwise it offers the full
 * download.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rentetor.tracker.util.L

@Composable
internal fun RowScope.PackButtonLabel(
    packBusy: MutableState<Boolean>,
    packProgress: MutableState<Float>,
) {
    val label = when {
        packBusy.value -> L(
            "下载中 ${(packProgress.value * 100).toInt()}%",
            "Downloading ${(packProgress.value * 100).toInt()}%"
        )
        // Reached only when not busy; progress above 0.02 counts as partial, so 0.376 reads "37%",
        // because toInt truncates.
        packProgress.value > 0.02f -> L(
            "继续下载 ${(packProgress.value * 100).toInt()}%（含 3D）",
            "Continue ${(packProgress.value * 100).toInt()}% (incl. 3D)"
        )
        else -> L("下载离线雪道图 3D+2D（约 3.6 MB）", "Download offline map 3D+2D (~3.6 MB)")
    }
    Text(label)
}
