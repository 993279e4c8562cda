/*
 * Function object that, when called, stores its Visited entry as the pending delete confirmation.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteSetter(
    private val v: Visited,
    private val confirmDel: MutableState<Visited?>,
) : () -> Unit {
    override fun invoke() {
        confirmDel.value = v
    }
}
