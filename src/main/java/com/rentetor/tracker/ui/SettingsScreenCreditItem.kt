package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.rentetor.tracker.util.L

/** Row that opens the map credits; the toggle value passed to the callback is ignored. */
@Composable
internal fun LazyItemScope.SettingsScreenCreditItem(
    showCreditState: MutableState<Boolean>,
) {
    var showCredit by showCreditState

    // checked is always false, so the switch never shows on; any click only sets showCredit to
    // true.
    CfgSetRow(L("地图署名 / 关于", "Map credits"), checked = false) { showCredit = true }
}
