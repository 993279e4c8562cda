/*
 * Draws one row of the piste-map list: a thumbnail, the title, a bilingual control-point status
 * and two icon buttons. The location button navigates straight to the map's georef route. The
 * delete button only stores the map in the caller's deleteMap state, leaving what follows to code
 * that reads that state. As a ColumnScope extension it can only be called inside a Column.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.data.PisteMap
import com.rentetor.tracker.util.L

@Composable
internal fun ColumnScope.MapRowContent(
    map: PisteMap, nav: NavController, count: Int, deleteMap: MutableState<PisteMap?>
) {
    Row(Modifier.padding(8.dp), Arrangement.Start, Alignment.CenterVertically) {
        Thumb(map.imagePath)
        // weight(1f) gives the text column all width left after the thumbnail and both buttons,
        // which pushes the buttons to the row's end.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), Arrangement.Top, Alignment.Start) {
            Text(map.title, style = MaterialTheme.typography.titleSmall)
            // A map counts as calibrated once it has at least three control points
            val countStr = if (count >= 3) "$count 个控制点 · 已配准" else "$count 个控制点 · 需要至少 3 个"
            // Example: count 2 shows the "needs at least 3" text, while count 3 or more shows the
            // calibrated text.
            val countEn = if (count >= 3) "$count control points · calibrated" else "$count control points · needs at least 3"
            Text(L(countStr, countEn), style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = { nav.navigate(Routes.georef(map.id)) }) {
            Icon(Icons.Filled.LocationOn, contentDescription = null)
        }
        // Nothing is deleted here; the row only records which map was asked for.
        IconButton(onClick = { deleteMap.value = map }) {
            Icon(Icons.Filled.Delete, contentDescription = null)
        }
    }
}
