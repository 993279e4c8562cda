/*
 * Fills a submit button's row with a small spinner while the shared busy flag is true, otherwise
 * with a text label.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.util.L

@Composable
fun RowScope.LoginSubmitLabel(quick: Boolean, busy: MutableState<Boolean>) {
    // The spinner is 18 dp square with a 2 dp stroke.
    if (busy.value) CircularProgressIndicator(
        Modifier.size(18.dp),
        strokeWidth = 2.dp,
    )
    else Text(when {
        // A true quick flag gives the Get started label; false gives Sign in.
        quick -> L("开始使用", "Get started")
        else -> L("登录", "Sign in")
    })
}
