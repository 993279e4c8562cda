/*
 * Shared building blocks for settings pages on a dark background: a section heading, a hint line,
 * a rounded card, hairline dividers and a labelled switch row. Callers place rows inside
 * CfgSetCard with CfgHair between them. Each row reports changes through its onChange callback and
 * holds no state of its own.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal so other files in the module can use them; here SetBlue fills the checked switch track.
 */
internal val SetAccent = Color(0xFFFFD740)
internal val SetBlue = Color(0xFF4C8DFF)

/** Heading above a group of settings. */
@Composable
internal fun CfgSectionTitle(text: String) {
    Text(text, color = Color(0xFFD9C79A), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 8.dp, top = 20.dp, bottom = 8.dp))
}

/** Faint explanation under a card. */
@Composable
internal fun CfgHint(text: String) {
    Text(text, color = Color(0x80FFFFFF), fontSize = 11.sp, lineHeight = 16.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp))
}

/** A rounded card holding rows separated by [CfgHair]. */
@Composable
internal fun CfgSetCard(content: @Composable () -> Unit) {
    // Clipped before the background is drawn, so the fill follows the rounded corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFF161C27))) { content() }
}

/** Hairline between rows of a card. */
@Composable
internal fun CfgHair() {
    // Padded only at the start, so the line is indented on the left and runs to the right edge.
    Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(Color(0x14FFFFFF)))
}

/** A switch row; tapping the row flips the switch. While [enabled] is false it is greyed and inert. */
@Composable
internal fun CfgSetRow(
    label: String,
    sub: String? = null,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled) { onChange(!checked) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // The dimmer label marks a disabled row.
            Text(label, color = if (enabled) Color.White else Color(0x4DFFFFFF), fontSize = 14.sp)
            sub?.let { Text(it, color = Color(0x80FFFFFF), fontSize = 12.sp) }
        }
        Switch(checked, onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = SetBlue))
    }
}
