/*
 * Wraps the state and dependencies of the settings screen into a function object that fills a lazy
 * list. Its invoke call passes every captured value, followed by the receiving scope, to
 * settingsScreenItems.
 */
package com.rentetor.tracker.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance stand where a LazyListScope content
 * lambda is expected.
 */
internal class SettingsScreenLambda7(
    private val context: android.content.Context,
    private val shareLocState: MutableState<Boolean>,
    private val shareBgState: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val autoJoinState: MutableState<Boolean>,
    private val showCreditState: MutableState<Boolean>,
    private val pendingState: MutableState<FriendData?>,
    private val volKeyState: MutableState<Boolean>,
    private val boostState: MutableFloatState,
    private val headsetState: MutableState<Boolean>,
    private val navController: NavController,
    private val langModeState: MutableState<String>,
    private val draftState: MutableState<String?>,
    private val title: String,
    private val langState: State<Language>,
) : Function1<LazyListScope, Unit> {
    /**
     * The argument order must match settingsScreenItems' parameter list exactly, with the scope
     * last.
     */
    override fun invoke(scope: LazyListScope) {
        settingsScreenItems(
            context,
            shareLocState,
            shareBgState,
            prefs,
            autoJoinState,
            showCreditState,
            pendingState,
            volKeyState,
            boostState,
            headsetState,
            navController,
            langModeState,
            draftState,
            title,
            langState,
            scope,
        )
    }
}
