/*
 * Saves the resort form through saveResort and, if it returns a resort, shows a short toast. For a
 * new resort it also swaps the edit screen for the saved resort's detail screen. A null result
 * ends the function with no toast or navigation, and an existing resort stays on the current
 * screen.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.util.L

suspend fun saveResortAndClose(
    ctx: Context,
    resortId: Long,
    nav: NavController,
    valid: Boolean,
    db: AppDatabase,
    resort: State<Resort?>,
    name: MutableState<String>,
    country: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    radiusKm: MutableState<Float>
) {
    val saved =
        saveResort(valid, db, resort, name, country, lat, lon, radiusKm, ctx) ?: return
    Toast.makeText(ctx, L("已保存", "Saved"), Toast.LENGTH_SHORT).show()
    // A newly created resort replaces the edit screen with its detail screen
    if (resortId == 0L) {
        nav.popBackStack()
        // The route uses saved.id because resortId is 0 for a new resort.
        nav.navigate(Routes.resort(saved.id))
    }
}
