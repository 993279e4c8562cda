/*
 * Supplies the lift announcements section header as a reusable item for the settings lazy list.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentetor.tracker.util.L

@Suppress("unused")
internal val `lambda-9`: @Composable LazyItemScope.() -> Unit = { CfgSectionTitle(L("缆车语音播报", "Lift announcements")) }
