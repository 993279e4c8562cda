/*
 * Renders a settings toggle for lift icons, persisted through MapPrefs.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.rentetor.tracker.util.L

/**
 * The state starts from the stored value. The callback is remembered per context; it flips local
 * state so the switch redraws at once, and it also writes the choice back.
 */
@Suppress("unused")
internal val `lambda-7`: @Composable LazyItemScope.() -> Unit = {
    val context = LocalContext.current
    var showLifts by remember { mutableStateOf(MapPrefs.lifts(context)) }
    val onShowLifts: (Boolean) -> Unit = remember(context) {
        { on -> showLifts = on; MapPrefs.setLifts(context, on) }
    }
    CfgSetRow(L("显示缆车图标", "Lift icons"), checked = showLifts, onChange = onShowLifts)
}
