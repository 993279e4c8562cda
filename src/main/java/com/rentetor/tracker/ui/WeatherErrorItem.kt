/*
 * Shows a load failure in the theme's error colour, with the message placed in both the Chinese
 * and English strings passed to L.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rentetor.tracker.util.L

@Composable
internal fun LazyItemScope.WeatherErrorItem(message: String) {
    Text(
        L("获取天气失败：$message", "Could not load weather: $message"),
        color = MaterialTheme.colorScheme.error
    )
}
