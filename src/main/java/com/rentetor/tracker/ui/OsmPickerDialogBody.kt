/*
 * Draws a full-screen picker made of a title, a map that fills the leftover height, and a footer
 * with a status line and Cancel/Confirm buttons. Map taps write the chosen point and an optional
 * station name into the two MutableState holders the caller supplies. The footer reads those
 * holders back, so the caller owns the selection and can preset or reset it. Confirm forwards both
 * current values through onPick, while Cancel only calls onDismiss.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L

/** Body of the "locate on the map" dialog.
 *
 *  Renders the OSM map plus a confirm footer.
 *
 *  Tap behaviour:
 *    - Within 40 m of a lift station → snap the chosen point to that
 *      station and show its name.
 *    - Outside any station → use the raw tapped LatLng.
 *
 *  The chosen LatLng is reported via [onPick] along with the snap name (or
 *  null when the tap didn't hit any station). */
internal class OsmPickerDialogBody(
    private val title: String,
    private val osm: OsmData?,
    private val scheme: PisteScheme,
    private val markers: List<MapMarker>,
    private val initial: Pair<Double, Double>?,
    private val fit: List<Pair<Double, Double>>?,
    private val picked: MutableState<Pair<Double, Double>?>,
    private val snapName: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onPick: (Double, Double, String?) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Title / map (weight 1) / footer stacked in a Column.
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(16.dp),
            )
            // Weight 1f gives the map all the height left after the title and footer, so the
            // footer stays on screen.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // With an initial point the map opens close in at zoom 15 and ignores fit. Without
                // one it starts at the fallback point at zoom 4, and fitPoints can reframe the
                // view, for example to take in three supplied points.
                OsmMapView(
                    modifier = Modifier.fillMaxSize(),
                    data = osm,
                    scheme = scheme,
                    markers = markers,
                    start = initial ?: (39.9 to 116.4),
                    zoom = if (initial != null) 15.0 else 4.0,
                    fitPoints = if (initial != null) null else fit,
                    onTap = { lat, lng ->
                        val snap = osm?.nearestSnap(lat, lng, 40.0)
                        if (snap != null) {
                            picked.value = snap.lat to snap.lon
                            // A station with no name still gets a generic label, so a non-null
                            // snapName always means the pick was snapped.
                            snapName.value = snap.name ?: L("缆车站", "Lift station")
                        } else {
                            picked.value = lat to lng
                            // Clearing the name stops a label from an earlier snapped tap being
                            // reported with a raw point.
                            snapName.value = null
                        }
                    },
                )
            }
            Column(modifier = Modifier.padding(16.dp)) {
                val p = picked.value
                val msg = if (p != null) {
                    // For a pick snapped to station X, the text is "lat, lng" followed by a new
                    // line "Snapped to: X". An unsnapped pick shows only the coordinates.
                    val snapMsg = snapName.value?.let { L("\n已吸附到：$it", "\nSnapped to: $it") } ?: ""
                    "${Fmt.coord(p.first)}, ${Fmt.coord(p.second)}$snapMsg"
                } else {
                    L("点击地图选择位置（深色小点是 OSM 中的缆车站）",
                        "Tap the map to choose (dark dots are lift stations from OSM)")
                }
                Text(msg, style = MaterialTheme.typography.bodyMedium)
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) {
                    TextButton(onClick = onDismiss) { Text(L("取消", "Cancel")) }
                    // The button stays disabled until a point exists, and the click reads picked
                    // again and returns early on null, so onPick never gets a missing point.
                    Button(
                        enabled = picked.value != null,
                        onClick = {
                            val p = picked.value ?: return@Button
                            onPick(p.first, p.second, snapName.value)
                        },
                    ) { Text(L("确认", "Confirm")) }
                }
            }
        }
    }
}
