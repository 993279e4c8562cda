/*
 * Returns the stored ride session for an id, or null for ids of zero or below.
 */
package com.rentetor.tracker.tracking

import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.RideSession

internal suspend fun findExistingSession(active: Long, db: AppDatabase): RideSession? {
    if (active <= 0) return null; return db.sessions().get(active)
}
