/*
 * Lists the medal tiers, each with a three-colour metal list and a label passed as Chinese and
 * English text.
 */
package com.rentetor.tracker.beta

import androidx.compose.ui.graphics.Color

import com.rentetor.tracker.util.L

enum class MedalTier(val metal: List<Color>) {
    /**
     * Medal.earned treats only this grey tier as not earned.
     */
    LOCKED(listOf(Color(0xFFDBDBDB), Color(0xFFB8B8B8), Color(0xFFD1D1D1))),
    BRONZE(listOf(Color(0xFFEDB27A), Color(0xFFA86633), Color(0xFFD9945C))),
    SILVER(listOf(Color(0xFFF7F7F7), Color(0xFFA8A8A8), Color(0xFFE0E0E0))),
    GOLD(listOf(Color(0xFFFFE88C), Color(0xFFCC9921), Color(0xFFFACC59))),
    SPECIAL(listOf(Color(0xFFB3EDFF), Color(0xFF3373D9), Color(0xFF8CCCFF)));

    val label get() = when (this) {
        LOCKED -> L("未获得", "Locked")
        BRONZE -> L("铜", "Bronze")
        SILVER -> L("银", "Silver")
        GOLD -> L("金", "Gold")
        SPECIAL -> L("特别", "Special")
    }
}
