/*
 * Describes one medal for display. It counts as earned whenever its tier is anything other than
 * LOCKED.
 */
package com.rentetor.tracker.beta

import androidx.compose.ui.graphics.Color

data class Medal(
    val id: String,
    val title: String,
    val detail: String,
    val icon: String,
    val center: String?,
    val ribbon: List<Color>,
    val tier: MedalTier,
    val date: String? = null,
    val progress: Float = 1f,
    val progressText: String? = null,
    val burst: Boolean = false,
) {
    val earned get() = tier != MedalTier.LOCKED
}
