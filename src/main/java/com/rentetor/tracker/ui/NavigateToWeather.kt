/*
 * Resolves the card's resort id through resortDetailInstalled, which also receives the shared
 * loading flag and index state, then opens the weather route for that id.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.osm.BuiltinResorts

internal suspend fun navigateToWeather(
    ctx: Context,
    loading: MutableState<Boolean>,
    localIndex: MutableState<BuiltinResorts.Index?>,
    card: CoverCard,
    nav: NavController,
) {
    // Navigation happens only for a non-null id; on null this returns without navigating.
    resortDetailInstalled(ctx, loading, localIndex, card)?.let { id ->
        nav.navigate(Routes.weather(id))
    }
}
