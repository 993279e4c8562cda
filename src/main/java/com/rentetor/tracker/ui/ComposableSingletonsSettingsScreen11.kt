/*
 * Supplies the offline maps section header as a reusable item for the settings lazy list.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentetor.tracker.util.L

@Suppress("unused")
internal val `lambda-8`: @Composable LazyItemScope.() -> Unit = { CfgSectionTitle(L("离线雪道图", "Offline maps")) }
