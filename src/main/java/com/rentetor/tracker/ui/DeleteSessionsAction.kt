/*
 * Deletes the given sessions and their points on the IO dispatcher, then increments the reload
 * counter so anything reading it reloads.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableIntState
import com.rentetor.tracker.SkiApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Failures are swallowed; the list is reloaded either way.
internal suspend fun deleteSessions(ids: List<Long>, reload: MutableIntState) {
    withContext(Dispatchers.IO) {
        runCatching {
            // Points are removed before their sessions; if this call throws, the session delete is
            // skipped.
            SkiApp.db.points().deleteForSessions(ids)
            SkiApp.db.sessions().delete(ids)
        }
    }
    reload.intValue = reload.intValue + 1
}
