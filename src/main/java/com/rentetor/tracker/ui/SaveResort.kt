package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.osm.BuiltinResorts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stores the resort form (insert when new, else update); null without writing when the form is invalid. */
internal suspend fun saveResort(
    valid: Boolean, db: AppDatabase, resort: State<Resort?>, name: MutableState<String>,
    country: MutableState<String>, lat: MutableState<String>, lon: MutableState<String>,
    radius: MutableState<Float>, ctx: Context,
): Resort? {
    if (!valid) return null
    val saved = withContext(Dispatchers.IO) {
        val r = (resort.value ?: Resort(name = name.value, countryCode = country.value, lat = 0.0, lon = 0.0)).copy(
            name = name.value.trim(), countryCode = country.value,
            lat = lat.value.toDouble(), lon = lon.value.toDouble(), radiusKm = radius.value.toDouble(),
        )
        if (r.id != 0L) { db.resorts().update(r); r } else r.copy(id = db.resorts().insert(r))
    }
    return BuiltinResorts.attachIfAvailable(ctx, saved)
}
