/*
 * Opens a full-screen dialog for picking a point on the OSM map. It precomputes the snap markers
 * and the points to fit the view to, then hands them to the body together with the pick state it
 * holds.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme

/** Full-screen "pick a point on the OSM map" dialog; lift stations are drawn as dark dots and taps snap to them. */
@Composable
fun OsmPickerDialog(
    center: Pair<Double, Double>?, data: OsmData?, scheme: PisteScheme, title: String,
    onDismiss: () -> Unit, onPick: (Double, Double, String?) -> Unit,
) {
    val picked = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val snapName = remember { mutableStateOf<String?>(null) }
    // Every snap candidate becomes a dark 8-unit dot; these are rebuilt only when data changes,
    // and the list is empty without data.
    val markers = remember(data) { data?.snapCandidates()?.map { MapMarker(it.lat, it.lon, 0xFF263238.toInt(), 8f) } ?: emptyList() }
    // The vertices of all lines make up the fit set; it is null when there is no data or no
    // vertex, so the body falls back to center.
    val fit = remember(data) { data?.lines?.flatMap { l -> l.lats.indices.map { l.lats[it] to l.lons[it] } }?.takeIf { it.isNotEmpty() } }
    // usePlatformDefaultWidth = false lets the Surface fill the screen instead of the narrow
    // default dialog width.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            OsmPickerDialogBody(title, data, scheme, markers, center, fit, picked, snapName, onDismiss, onPick)()
        }
    }
}
