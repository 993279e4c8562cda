/*
 * Room access to saved resorts, with both Flow and suspend forms for reading one or all rows, and
 * list queries sorted by name.
 */
package com.rentetor.tracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao interface ResortDao {
    @Query("SELECT * FROM resorts ORDER BY name")
    fun observeAll(): Flow<List<Resort>>

    @Query("SELECT * FROM resorts ORDER BY name")
    suspend fun all(): List<Resort>

    @Query("SELECT * FROM resorts WHERE id = :id")
    suspend fun get(id: Long): Resort?

    @Query("SELECT * FROM resorts WHERE id = :id")
    fun observe(id: Long): Flow<Resort?>

    /**
     * Returns the new row id generated for a Resort whose id is left at its default of 0.
     */
    @Insert suspend fun insert(r: Resort): Long
    @Update suspend fun update(r: Resort)
    @Query("DELETE FROM resorts WHERE id = :id") suspend fun delete(id: Long)
}
