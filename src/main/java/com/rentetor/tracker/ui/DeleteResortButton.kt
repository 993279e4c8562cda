/*
 * Shows a delete icon that only raises a shared confirmation flag instead of deleting anything
 * itself.
 */
package com.rentetor.tracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun DeleteResortButton(resortId: Long, confirmDeleteResort: MutableState<Boolean>) {
    // Id 0 gets no button at all, so the confirmation flag is never raised for it.
    if (resortId != 0L) {
        IconButton(onClick = { confirmDeleteResort.value = true }) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
