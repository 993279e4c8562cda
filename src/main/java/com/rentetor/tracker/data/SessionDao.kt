/*
 * Room access to the sessions table: insert returns the new row id, observeAll emits all sessions
 * newest first and emits again on each change, and between takes both bounds inclusively.
 */
package com.rentetor.tracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    @Insert
    suspend fun insert(s: RideSession): Long

    @Update
    suspend fun update(s: RideSession)

    @Query("SELECT * FROM sessions ORDER BY startTime DESC")
    fun observeAll(): Flow<List<RideSession>>

    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun get(id: Long): RideSession?

    @Query("SELECT * FROM sessions WHERE startTime >= :from AND startTime <= :to ORDER BY startTime")
    suspend fun between(from: Long, to: Long): List<RideSession>

    /**
     * Ids with no matching row are skipped.
     */
    @Query("DELETE FROM sessions WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)
}
