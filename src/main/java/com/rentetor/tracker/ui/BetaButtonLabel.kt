/*
 * Renders the insider button's content: a small white spinner while busy is true, otherwise the
 * button text.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.util.L

@Composable
internal fun RowScope.BetaButtonLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here makes this label recompose whenever busy changes.
    if (busy.value) {
        // The fixed 20dp size keeps the spinner within the button's row.
        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
    } else {
        Text(L("成为体验官", "Become an Insider"))
    }
}
