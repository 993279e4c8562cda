/*
 * Shows an error message in the chat list as one line of text in the theme's error color, ignoring
 * the item scope it is given.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 聊天列表中的错误提示。
 */
internal class ChatErrorText(
    private val text: String,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}
