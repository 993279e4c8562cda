/*
 * Builds the per-row content lambda for a lazy list of map control points. Each row shows the
 * point's number, its coordinates and, when a fit exists, that point's residual. Tapping a row
 * toggles the shared selection index, and the delete button removes the point from the shared
 * list. The list, the residuals and the selection are all addressed by the same position i.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.geo.ControlPoint
import com.rentetor.tracker.geo.GeorefResult
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L

/**
 * Every index passed in must hold a ControlPoint, since each row casts items[i]; residuals are
 * matched by position, so a null fit or a short residual list hides the error line.
 */
internal fun indexedItemContent(
    items: List<Any?>,
    fit: GeorefResult?,
    selected: MutableIntState,
    points: SnapshotStateList<ControlPoint>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val pt = items[i] as ControlPoint
        val pxErr = fit?.residuals?.getOrNull(i)
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected.intValue == i)
                    MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                .clickable { selected.intValue = if (selected.intValue == i) -1 else i },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${i + 1}", Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.titleSmall)
            Column(Modifier.weight(1f)) {
                Text("${Fmt.coord(pt.lat)}, ${Fmt.coord(pt.lon)}", style = MaterialTheme.typography.bodySmall)
                // toInt truncates, so 80.4 px reads as 80 yet still takes the error color, because
                // the comparison uses the unrounded value.
                if (pxErr != null && !pxErr.isNaN()) {
                    // Residuals above 80 px are shown in the error color
                    Text(
                        L("误差 ${pxErr.toInt()} px", "error ${pxErr.toInt()} px"),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (pxErr > 80) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Deleting sets the selection to -1, the same no-selection value the row toggle uses,
            // so no old index points at a shifted item.
            IconButton(onClick = {
                points.removeAt(i)
                selected.intValue = -1
            }) { Icon(Icons.Default.Delete, L("删除", "Delete")) }
        }
    }
