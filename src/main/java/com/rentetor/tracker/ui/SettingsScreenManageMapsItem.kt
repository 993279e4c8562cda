/*
 * Renders one settings row whose action opens the "offline_packs" route.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.rentetor.tracker.util.L

/**
 * As a LazyItemScope extension, it can only be called from inside lazy list item content.
 */
@Composable
internal fun LazyItemScope.SettingsScreenManageMapsItem(
    nav: NavController,
) {
    val s = L("管理已下载的雪场", "Manage downloaded maps")
    CfgSetRow(s, null, false) { nav.navigate("offline_packs") }
}
