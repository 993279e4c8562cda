package com.rentetor.tracker.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

/**
 * Holds everything the settings list needs. Each call passes every field unchanged to
 * settingsScreenItems, followed by the list scope, so the constructor order mirrors that
 * function's parameters.
 */
internal class SettingsScreenLambda7(
    private val context: android.content.Context,
    private val locationState: MutableState<Boolean>,
    private val backgroundState: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val sharingState: MutableState<Boolean>,
    private val dialogState: MutableState<Boolean>,
    private val pendingState: MutableState<FriendData?>,
    private val editState: MutableState<Boolean>,
    private val scaleState: MutableFloatState,
    private val toggleState: MutableState<Boolean>,
    private val navController: NavController,
    private val inputState: MutableState<String>,
    private val draftState: MutableState<String?>,
    private val title: String,
    private val langState: State<Language>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The arguments are matched by position. Swapping two fields of the same type, such as the
        // MutableState<Boolean> toggles, would still compile but connect the wrong switch to a
        // setting.
        settingsScreenItems(
            context,
            locationState,
            backgroundState,
            prefs,
            sharingState,
            dialogState,
            pendingState,
            editState,
            scaleState,
            toggleState,
            navController,
            inputState,
            draftState,
            title,
            langState,
            scope,
        )
    }
}
