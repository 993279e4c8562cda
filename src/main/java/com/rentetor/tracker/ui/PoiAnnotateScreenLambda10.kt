/*
 * Wraps a context and five Compose states into a no-argument function that, on each call, passes
 * them to poiAnnotateScreenAction and returns its result.
 */
package com.rentetor.tracker.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class PoiAnnotateScreenLambda10(
    private val context: Context,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        poiAnnotateScreenAction(context, firstState, secondState, thirdState, fourthState, fifthState)
}
