/*
 * An item-scope wrapper that only passes the whole result to Summary.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WeatherSummaryItem(result: WxResult) = Summary(result)
