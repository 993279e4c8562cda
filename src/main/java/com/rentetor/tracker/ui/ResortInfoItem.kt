/*
 * Renders a resort's description and figures as one lazy-list item. The heading always appears,
 * and the intro follows only when it has non-whitespace text. When stats exist, a row of stat
 * boxes and a line of difficulty counts follow. Each entry appears only when its value is above
 * zero, so missing figures leave no empty box or label.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentetor.tracker.data.ResortInfo
import com.rentetor.tracker.util.L

import java.util.Locale

/** Resort description + stats. */
@Composable
fun LazyItemScope.ResortInfoItem(info: ResortInfo) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            L("雪场介绍", "About the resort"),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        if (info.intro.isNotBlank()) {
            Text(
                info.intro,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 21.sp
            )
        }
        info.stats?.let { s ->
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A zero or negative value hides its box; spacedBy spaces only the boxes that are
                // drawn, so any subset stays evenly laid out.
                if (s.pistes > 0) StatBox(L("雪道", "Pistes"), s.pistes.toString())
                if (s.lifts > 0) StatBox(L("缆车", "Lifts"), s.lifts.toString())
                // Locale.US keeps a dot as the decimal mark on every device, so 12.34 becomes
                // "12.3 km".
                if (s.totalKm > 0) StatBox(L("雪道总长", "Total"), String.format(Locale.US, "%.1f km", s.totalKm))
                if (s.longestKm > 0) StatBox(L("最长雪道", "Longest"), String.format(Locale.US, "%.1f km", s.longestKm))
            }
            // With beginner 5, intermediate 0 and advanced 2, the English text reads "Beginner 5 ·
            // Advanced 2".
            val parts = buildList {
                if (s.beginner > 0) add(L("初级 ${s.beginner}", "Beginner ${s.beginner}"))
                if (s.intermediate > 0) add(L("中级 ${s.intermediate}", "Intermediate ${s.intermediate}"))
                if (s.advanced > 0) add(L("高级 ${s.advanced}", "Advanced ${s.advanced}"))
            }
            // When every count is zero the list is empty and no padded blank line is drawn.
            if (parts.isNotEmpty()) {
                Text(
                    parts.joinToString(" · "),
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }
    }
}
