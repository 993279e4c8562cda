/*
 * Room access to piste map overlays, offering Flow queries that re-emit when the table changes and
 * one-shot suspend reads, plus insert, update and delete. Every list query sorts by createdAt
 * ascending, so overlays come back in the order they were created.
 */
package com.rentetor.tracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao interface PisteMapDao {
    @Query("SELECT * FROM piste_maps WHERE resortId = :resortId ORDER BY createdAt ASC")
    fun observeForResort(resortId: Long): Flow<List<PisteMap>>

    @Query("SELECT * FROM piste_maps ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<PisteMap>>

    @Query("SELECT * FROM piste_maps WHERE resortId = :resortId ORDER BY createdAt ASC")
    suspend fun forResort(resortId: Long): List<PisteMap>

    @Query("SELECT * FROM piste_maps WHERE id = :id")
    suspend fun get(id: Long): PisteMap?

    @Insert
    suspend fun insert(m: PisteMap): Long

    @Update
    suspend fun update(m: PisteMap)

    /**
     * Removes only the database row; this query does nothing with the image file at imagePath.
     */
    @Query("DELETE FROM piste_maps WHERE id = :id")
    suspend fun delete(id: Long)
}
