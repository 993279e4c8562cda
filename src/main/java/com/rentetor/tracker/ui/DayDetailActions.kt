/*
 * Renders the day-detail refresh, share and delete buttons, all driven by state holders passed in
 * by the caller. Refresh bumps a shared reload counter. Share writes the loaded day's analysis to
 * a GPX file off the main thread, then hands that file to a share action. Delete only raises a
 * confirmation flag for the caller to act on. Share and delete stay disabled while the day data is
 * null.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.rentetor.tracker.R
import com.rentetor.tracker.util.GpxExporter
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DayDetailActions(
    private val dataState: State<DayData?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val date: LocalDate,
    private val reloadState: MutableIntState,
    private val confirmDeleteState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {

        // Each press only changes the counter's value; that change is the whole reload signal.
        val onReload: () -> Unit = remember { { reloadState.intValue++ } }
        // The keys rebuild the lambda when any captured object changes, so it does not keep a
        // stale scope, context or date.
        val onShare: () -> Unit = remember(dataState, scope, context, date) {
            {
                val d = dataState.value
                // Data is read at click time, and a click with no data does nothing.
                if (d != null) scope.launch {
                    // The file is written on the IO dispatcher under the name ski_ followed by the
                    // date's ISO text.
                    val file = withContext(Dispatchers.IO) {
                        GpxExporter.export(context, "ski_$date", d.analysis)
                    }
                    // Sharing runs back on the scope's dispatcher once the export returns.
                    GpxExporter.share(context, file)
                }
            }
        }
        IconButton(onClick = onReload) {
            Icon(Icons.Default.Refresh, stringResource(R.string.day_refresh))
        }
        IconButton(onClick = onShare, enabled = dataState.value != null) {
            Icon(Icons.Default.Share, stringResource(R.string.day_export))
        }
        // Only sets the confirm flag; nothing is deleted here.
        val onDelete: () -> Unit = remember { { confirmDeleteState.value = true } }
        IconButton(onClick = onDelete, enabled = dataState.value != null) {
            Icon(Icons.Default.Delete, stringResource(R.string.day_delete_tip))
        }
    }
}
