/*
 * Room access to recorded track points, grouped by session id, and every read returns them sorted
 * by timestamp ascending.
 */
package com.rentetor.tracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao interface PointDao {
    @Insert suspend fun insertAll(points: List<TrackPoint>)

    @Query("SELECT * FROM track_points WHERE sessionId IN (:ids) ORDER BY timestamp")
    suspend fun forSessions(ids: List<Long>): List<TrackPoint>

    /**
     * Returns at most n of the earliest points of session sid; with n = 0 the list is empty.
     */
    @Query("SELECT * FROM track_points WHERE sessionId = :sid ORDER BY timestamp LIMIT :n")
    suspend fun firstOf(sid: Long, n: Int): List<TrackPoint>

    @Query("DELETE FROM track_points WHERE sessionId IN (:ids)")
    suspend fun deleteForSessions(ids: List<Long>)

    /**
     * BETWEEN includes both ends and ignores session, so points from several sessions can mix.
     */
    @Query("SELECT * FROM track_points WHERE timestamp BETWEEN :from AND :to ORDER BY timestamp")
    suspend fun between(from: Long, to: Long): List<TrackPoint>
}
