/*
 * Renders an 18 dp add-person icon followed by a text label inside a Row, and the owner flag
 * selects which wording pair is passed to L.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentetor.tracker.util.L

class GroupSetupButtonLabel(private val isOwner: Boolean) {
    @Composable operator fun RowScope.invoke() {
        // The null contentDescription leaves the icon out of accessibility output, so the text
        // label carries the meaning.
        Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp))
        // Each string starts with a space to keep the text apart from the icon.
        Text(L(if (isOwner) " 拉人加入频道" else " 频道成员", if (isOwner) " Add people" else " Members"))
    }
}
