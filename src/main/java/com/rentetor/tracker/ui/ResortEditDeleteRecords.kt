/*
 * Removes each map row and image file for a resort, then the resort's OSM file when the state
 * holds one, and finally the resort row.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.State
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.Resort
import java.io.File

internal suspend fun deleteResortRecords(db: AppDatabase, resortId: Long, resortState: State<Resort?>) {
    db.maps().forResort(resortId).forEach { map ->
        db.maps().delete(map.id)
        File(map.imagePath).delete()
    }
    resortState.value?.osmFile?.let { File(it).delete() }
    db.resorts().delete(resortId)
}
