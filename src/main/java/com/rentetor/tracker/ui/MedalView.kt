/*
 * Draws a medal with Compose as coloured ribbon stripes above a disc filled with the tier's metal
 * gradient, topped by centre text or an icon, and greys the ribbon and tint while the medal is not
 * earned. The grid cell, the honour card and the detail dialog each reuse MedalView at their own
 * size (72, 64 and 120 dp). The dialog is driven by one MutableState<Medal?>: a non-null value
 * shows it, and setting null closes it.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.beta.Medal
import com.rentetor.tracker.util.L

/**
 * Maps an icon name to a Material icon; any name not listed here falls back to the trophy icon
 * EmojiEvents.
 */
private fun medalIcon(name: String): ImageVector = when (name) {
    "snow" -> Icons.Filled.AcUnit; "calendar" -> Icons.Filled.CalendarMonth
    "down" -> Icons.Filled.SouthEast; "sun" -> Icons.Filled.WbSunny
    "bolt" -> Icons.Filled.Bolt; "map" -> Icons.Filled.Map; "globe" -> Icons.Filled.Public
    "route" -> Icons.Filled.Route; "star" -> Icons.Filled.Star; "mega" -> Icons.Filled.Campaign
    "school" -> Icons.Filled.School; "crown" -> Icons.Filled.WorkspacePremium; "spa" -> Icons.Filled.Spa
    "mountain" -> Icons.Filled.Landscape; else -> Icons.Filled.EmojiEvents
}

/** A round medal on its ribbon: ribbon stripes, metal disc of the tier, icon or centre text. */
@Composable
fun MedalView(medal: Medal, size: Dp) {
    // Not earned only turns the ribbon light grey and the text or icon grey; the disc keeps its
    // metal colours.
    val grey = !medal.earned
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val w = this.size.width
            // All stripes share 40% of the width, from 0.3w to 0.7w, and are 0.35w tall;
            // coerceAtLeast(1) keeps an empty ribbon from dividing by zero, and then no stripe is
            // drawn. Example: w = 200 px and 4 colours give 20 px stripes at x = 60, 80, 100 and
            // 120.
            val stripe = w * 0.4f / medal.ribbon.size.coerceAtLeast(1)
            medal.ribbon.forEachIndexed { i, c ->
                drawRect(if (grey) Color.LightGray else c, Offset(w * 0.3f + i * stripe, 0f), Size(stripe, w * 0.35f))
            }
            // The metal list needs at least two colours, because the outline below reads m[1].
            val m = medal.tier.metal
            // The disc has radius 0.36w and is centred at 0.6w, so it spans 0.24w to 0.96w and
            // covers the bottom of the ribbon, which ends at 0.35w.
            drawCircle(Brush.linearGradient(m), w * 0.36f, Offset(w / 2, w * 0.6f))
            // The same circle is drawn again as an outline in the second metal colour, with a
            // stroke 3% of the width.
            drawCircle(m[1], w * 0.36f, Offset(w / 2, w * 0.6f), style = androidx.compose.ui.graphics.drawscope.Stroke(w * 0.03f))
        }
        // A top padding of 0.2 × size moves the centred content down by 0.1 × size, from 0.5 to
        // 0.6 of the height, which is the disc's centre.
        Box(Modifier.padding(top = size * 0.2f), contentAlignment = Alignment.Center) {
            val tint = if (grey) Color.Gray else Color(0xFF3A2A10)
            // Centre text takes priority over the icon; its font size is size / 6 in sp, so a 72
            // dp medal gets 12 sp text.
            if (medal.center != null) Text(medal.center, color = tint, fontWeight = FontWeight.Black,
                fontSize = (size.value / 6).sp, maxLines = 1)
            else Icon(medalIcon(medal.icon), null, Modifier.size(size * 0.36f), tint = tint)
        }
    }
}

/** One medal in the wall's grid: medal, title, progress while locked. */
@Composable
fun MedalCell(medal: Medal, onClick: () -> Unit) {
    // The whole column, including the medal, the title and the progress text, is one click target.
    Column(Modifier.clickable(onClick = onClick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        MedalView(medal, 72.dp)
        Text(medal.title, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The progress line only appears when the medal provides progress text.
        medal.progressText?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** Full-width card body for a special honour. */
@Composable
fun MedalCardContent(medal: Medal) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        MedalView(medal, 64.dp)
        Column(Modifier.weight(1f)) {
            Text(medal.title, fontWeight = FontWeight.Bold)
            Text(medal.detail, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The medal detail dialog opened from the wall. */
@Composable
fun MedalDetailDialog(detail: MutableState<Medal?>) {
    // With no medal selected, nothing is composed and the dialog stays closed.
    val m = detail.value ?: return
    AlertDialog(
        onDismissRequest = { detail.value = null },
        confirmButton = { TextButton({ detail.value = null }) { Text(L("好的", "OK")) } },
        title = { Text(m.title) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MedalView(m, 120.dp)
                // Shows the tier label, with " · date" appended only when the medal has a date.
                Text(m.tier.label + (m.date?.let { " · $it" } ?: ""), fontWeight = FontWeight.Bold)
                Text(m.detail, textAlign = TextAlign.Center)
                // The bar only shows while the medal is locked and progress is below 1.
                if (!m.earned && m.progress < 1f) LinearProgressIndicator(progress = { m.progress })
                m.progressText?.let { Text(it) }
            }
        },
    )
}
