/*
 * Renders a text button that deletes a piste map. Clicking it launches the map and image deletion
 * in the given scope and clears the shared map state at once.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.PisteMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ResortEditDeleteMapButton(
    scope: CoroutineScope,
    database: AppDatabase,
    map: PisteMap,
    state: MutableState<PisteMap?>,
    content: @Composable RowScope.() -> Unit
) {
    // The click handler is rebuilt only when the scope, database or map changes
    val value = remember(scope, database, map) {
        { DeleteFileEntry(scope, database, map, state) }
    }
    TextButton(
        onClick = value,
        content = content
    )
}

/**
 * Deletion starts without being awaited and the state is cleared straight away, so the UI drops
 * the map before the database and file work completes.
 */
private fun DeleteFileEntry(
    scope: CoroutineScope,
    database: AppDatabase,
    map: PisteMap,
    mapState: MutableState<PisteMap?>
) {
    scope.launch {
        deleteMapAndImage(database, map)
    }
    mapState.value = null
}
