/*
 * Renders a refresh button that calls skiAreaLibraryDialogLoad with the held scope, context and
 * country, the shared loading, error and areas states, and true. The button is disabled while
 * loading.value is true, and because Content reads that state, it recomposes whenever the state
 * changes.
 */
package com.rentetor.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.util.L

// remember(...) supplies a stable onClick across recompositions (e.g. loading flips) instead
// of a fresh lambda each time.
internal class SkiAreaLibraryDialogContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: android.content.Context,
    private val country: String,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val areas: androidx.compose.runtime.MutableState<List<OsmRepository.SkiArea>>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = remember(scope, ctx, country) { { skiAreaLibraryDialogLoad(scope, loading, error, ctx, country, areas, true) } },
            enabled = !loading.value,
        ) { Text(L("重新获取", "Refresh")) }
    }
}
