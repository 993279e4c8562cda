/*
 * Removes a piste map's database row and then its image file, running both steps on the IO
 * dispatcher.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.PisteMap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteMapAndImage(db: AppDatabase, map: PisteMap) {
    withContext(Dispatchers.IO) {
        db.maps().delete(map.id)
        File(map.imagePath).delete()
    }
}
