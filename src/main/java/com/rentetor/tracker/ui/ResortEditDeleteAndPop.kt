/*
 * Deletes a resort and its stored data off the main thread, then leaves the current screen.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.Resort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteResortAndPop(
    nav: NavController,
    db: AppDatabase,
    resortId: Long,
    resortState: State<Resort?>
) {
    withContext(Dispatchers.IO) {
        deleteResortRecords(db, resortId, resortState)
    }
    // This runs only after the IO block returns, so deletion has finished before the screen is
    // popped.
    nav.popBackStack()
}
