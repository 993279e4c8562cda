/*
 * Renders one editable row of a skill list inside a lazy list and writes every edit straight back
 * into the shared snapshot list, so Compose redraws the row. The invoke extension reads the item
 * at index i, and each control replaces, moves or removes that index in the list.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentetor.tracker.account.SkillItem
import com.rentetor.tracker.util.Lang

class SkillItemRow(private val list: SnapshotStateList<SkillItem>) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // Each handler copies this value read at composition and stores the copy at index i.
        val item = list[i]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Checked means visible, so unticking stores hidden = true.
            Checkbox(checked = !item.hidden, onCheckedChange = { list[i] = item.copy(hidden = !it) })
            OutlinedTextField(
                value = item.label,
                onValueChange = { v ->
                    // Labels are capped at 20 characters and stored for the current language only
                    val capped = v.take(20)
                    list[i] = if (Lang.en) item.copy(en = capped) else item.copy(zh = capped)
                },
                textStyle = MaterialTheme.typography.bodySmall,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Column {
                // Moving up removes the item and reinserts it one slot earlier. For example, i = 3
                // in a five-item list ends at index 2. The control is disabled at index 0.
                Text("▲", modifier = Modifier.clickable(enabled = i > 0) { val x = list.removeAt(i); list.add(i - 1, x) }.padding(4.dp))
                // Disabled on the last index, so i + 1 never passes the end of the list after the
                // removal.
                Text("▼", modifier = Modifier.clickable(enabled = i < list.size - 1) { val x = list.removeAt(i); list.add(i + 1, x) }.padding(4.dp))
            }
            // Only items that are not builtin get a delete control.
            if (!item.builtin) {
                Text("✕", modifier = Modifier.clickable { list.removeAt(i) }.padding(6.dp), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
