/*
 * Text button labelled Cancel through L that calls setMeEdit with null on the shared edit state.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MeEditClearButton(private val edit: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // remember has no keys, so the first lambda, holding the first edit state passed in, is
        // kept.
        val onClick = androidx.compose.runtime.remember {
            { setMeEdit(edit, null) }
        }
        androidx.compose.material3.TextButton(onClick) { androidx.compose.material3.Text(com.rentetor.tracker.util.L("取消", "Cancel")) }
    }
}
