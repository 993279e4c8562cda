/*
 * Builds a click handler that, when invoked, stores medal into detail.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import com.rentetor.tracker.beta.Medal

internal fun HonorWallDetailAction(medal: Medal, detail: MutableState<Medal?>): () -> Unit = { detail.value = medal }
