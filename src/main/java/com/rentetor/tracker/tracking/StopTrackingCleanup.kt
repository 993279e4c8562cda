/*
 * Ends a tracking run. Under the service's database lock, on IO, it stamps the session's end time
 * and deletes the session if it recorded no fixes. It then clears the saved active id, resets live
 * state, starts background uploads and stops the foreground service.
 */
package com.rentetor.tracker.tracking

import android.content.Context
import androidx.core.app.ServiceCompat
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.beta.Diag
import com.rentetor.tracker.coach.CourseUpload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun stopTrackingCleanup(service: TrackingService) {
    // Database work runs on IO; the rest stays on the caller's context
    withContext(Dispatchers.IO) {
        service.dbLock.withLock {
            val db = SkiApp.db
            val last = service.fixes.lastOrNull()
            // The end time is the last fix's timestamp, or the current time when no fixes exist.
            val end = last?.t ?: System.currentTimeMillis()
            val dao = db.sessions()
            dao.get(service.sessionId)?.let { dao.update(it.copy(endTime = end)) }
            // A session with no fixes is deleted, even though its end time was just written.
            if (service.fixes.isEmpty()) dao.delete(listOf(service.sessionId))
        }
    }
    service.getSharedPreferences("tracking", Context.MODE_PRIVATE).edit().remove("active").apply()
    TrackingState.mutable.value = LiveState()
    Diag.battery(false)
    SkiApp.scope.launch { runCatching { Beta.uploadPending() } }
    SkiApp.scope.launch { runCatching { CourseUpload.tick() } }
    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
}
