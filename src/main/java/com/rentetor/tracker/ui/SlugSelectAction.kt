/*
 * Click handler that, when invoked, makes the given pack's slug the selected value in the shared
 * state.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

import com.rentetor.tracker.data.PackStore

internal class SlugSelectAction(
    private val p: PackStore.Local,
    private val slugDelegate: MutableState<String>,
) : () -> Unit {
    public override fun invoke() {
        slugDelegate.value = p.slug
    }
}
