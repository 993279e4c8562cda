package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import com.rentetor.tracker.beta.Medal

/**
 * Returns a click handler that puts this medal into detail.
 */
private fun HonorWallDetailAction(medal: Medal, detail: MutableState<Medal?>): () -> Unit = { detail.value = medal }
