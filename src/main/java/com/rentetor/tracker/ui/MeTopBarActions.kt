/*
 * Top bar actions that show a scan icon button navigating to the "scan" route, followed by the
 * language button.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.navigation.NavController

internal class MeTopBarActions(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Keyed on nav, so a new controller gets a fresh handler instead of one holding the old
        // controller.
        val onClick = androidx.compose.runtime.remember(nav) {
            { nav.navigate("scan") }
        }
        // The L text is the icon's content description.
        androidx.compose.material3.IconButton(onClick) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.QrCodeScanner, com.rentetor.tracker.util.L("扫一扫", "Scan")) }
        LangButton()
    }
}
