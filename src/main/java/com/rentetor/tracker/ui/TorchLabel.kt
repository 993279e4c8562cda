/*
 * Row-scoped torch toggle content. The icon follows torch.value, showing the on icon while true
 * and the off icon otherwise, next to a fixed label.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L

@Composable
internal fun RowScope.TorchLabel(
    torch: MutableState<Boolean>
) {
    // No content description is set; the Text after it carries the wording.
    Icon(
        imageVector = if (torch.value) Icons.Filled.FlashlightOn else Icons.Filled.FlashlightOff,
        contentDescription = null
    )
    // The leading space in both strings keeps the text apart from the icon.
    Text(L(" 手电筒", " Torch"))
}
