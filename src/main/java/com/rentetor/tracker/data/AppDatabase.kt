/*
 * Room database over four entity tables at schema version 3; each abstract accessor returns the
 * DAO that Room generates for callers.
 */
package com.rentetor.tracker.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [TrackPoint::class, RideSession::class, Resort::class, PisteMap::class],
    version = 3,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun points(): PointDao
    abstract fun sessions(): SessionDao
    abstract fun resorts(): ResortDao
    abstract fun maps(): PisteMapDao
}
