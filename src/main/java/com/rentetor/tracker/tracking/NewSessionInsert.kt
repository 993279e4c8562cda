package com.rentetor.tracker.tracking

import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.RideSession

/** Creates a new [RideSession] anchored at the service start time and returns its id. */
internal class NewSessionInsert(private val db: AppDatabase, private val service: TrackingService) {
    /**
     * The id is not passed, so the returned Long is the database row id.
     */
    suspend operator fun invoke(): Long = db.sessions().insert(RideSession(startTime = service.startTime))
}
