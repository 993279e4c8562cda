/*
 * Wraps overlayUriLambda as a one-argument function of Uri, with every other argument fixed when
 * the callback is constructed.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards a received [Uri], together with the captured overlay state, to [overlayUriLambda].
 */
internal class OverlayUriCallback(
    private val callback: () -> Any?,
    private val scope: CoroutineScope,
    private val uriState: MutableState<*>,
    private val nameState: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
    private val enabled: Boolean,
    private val context: Context,
    private val track: OverlayTrack,
    private val tickState: MutableState<*>
) : Function1<Uri?, Any?> {
    /**
     * Passes the stored fields in constructor order plus the given uri, which may be null, and
     * returns whatever overlayUriLambda returns.
     */
    override fun invoke(uri: Uri?): Any? {
        return overlayUriLambda(callback, scope, uriState, nameState, stateC, stateD, enabled, context, track, tickState, uri)
    }
}
