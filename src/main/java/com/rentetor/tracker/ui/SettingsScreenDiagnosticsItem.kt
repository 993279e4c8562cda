/*
 * Renders one settings row whose action opens the "record_diag" route.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.rentetor.tracker.util.L

@Composable
internal fun LazyItemScope.SettingsScreenDiagnosticsItem(
    nav: NavController,
) {
    val s = L("记录诊断（不记录/不上传时看这里）", "Recording diagnostics")
    // Navigation happens only when CfgSetRow runs the lambda, not when the row is composed.
    CfgSetRow(s, null, false) { nav.navigate("record_diag") }
}
