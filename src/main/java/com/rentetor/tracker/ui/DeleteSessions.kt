/*
 * Deletes the given sessions' points first, then the sessions themselves.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.SkiApp

suspend fun deleteSessions(ids: List<Long>) {
    SkiApp.db.points().deleteForSessions(ids)
    SkiApp.db.sessions().delete(ids)
}
