/*
 * Displays the given text as a list item, colored with the theme's error color.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class FriendsErrorItem(private val text: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}
