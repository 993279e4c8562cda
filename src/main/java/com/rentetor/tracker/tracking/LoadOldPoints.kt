/*
 * Loads the stored track points for the service's current session id, passed as a one-element
 * list.
 */
package com.rentetor.tracker.tracking

import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.TrackPoint

internal suspend fun loadOldPoints(db: AppDatabase, svc: TrackingService): List<TrackPoint> {
    return db.points().forSessions(listOf(svc.sessionId))
}
