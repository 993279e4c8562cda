package com.rentetor.tracker.tracking

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.TrackPoint

/** Inserts one GPS point batch into the database. */
internal class BatchInsertTask(private val batch: ArrayList<TrackPoint>) {
    /**
     * The whole batch goes in one insertAll call, taken without dbLock.
     */
    suspend operator fun invoke() { SkiApp.db.points().insertAll(batch) }
}
