/*
 * A composable that centers a vertical stack in the available space with 32dp side padding: a
 * large glyph, a bold centered title, and a muted description, separated by fixed spacers. When
 * content is given, it follows the description after a 16dp gap. When content is null, nothing
 * follows.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Empty state: a glyph, a title, a short description. Optional content slot below.
@Composable
fun EmptyState(
    glyph: String,
    title: String,
    desc: String,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null,
) {
    // fillMaxSize is chained after the caller's modifier, so the column always tries to fill its
    // parent, which lets the centering arrangement take effect.
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(glyph, fontSize = 42.sp)
        Spacer(Modifier.height(12.dp))
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        // The theme's onSurfaceVariant colour sets the description apart as secondary text below
        // the title.
        Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
        if (content != null) { Spacer(Modifier.height(16.dp)); content() }
    }
}
