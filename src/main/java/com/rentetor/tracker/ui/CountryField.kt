/*
 * Country picker that holds no selection of its own. A button shows the name and code of the
 * country it is given, and tapping it opens a DropdownMenu listing Countries.getAll() in the order
 * returned. Choosing a country passes its code to onChange and closes the menu, so the caller must
 * pass the new code back in.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.rentetor.tracker.util.Countries
import com.rentetor.tracker.util.L

/** Country picker: shows the chosen country and opens the list (popular ski countries first). */
@Composable
fun CountryField(code: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Set when the button is tapped; dismissing the menu or choosing an entry clears it.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(L("国家：", "Country: ") + "${Countries.name(code)} ($code)")
        }
        DropdownMenu(open, { open = false }) {
            Countries.getAll().forEach { c ->
                DropdownMenuItem(text = { Text("${c.name} (${c.code})") }, onClick = { onChange(c.code); open = false })
            }
        }
    }
}
