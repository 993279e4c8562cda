/*
 * Draws one tappable card for a visited place, with a thumbnail, the name, a one-line summary and
 * a hint to open the track. Tapping runs VisitedOpenAction with the navigation controller and the
 * item.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L

@Composable
internal fun VisitedCard(nav: NavController, visited: Visited) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TracksCard)
            .border(1.dp, Color(0x0FFFFFFF), RoundedCornerShape(12.dp))
            .clickable(onClick = remember(nav, visited) { VisitedOpenAction(nav, visited) })
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail is 56 dp, and its second argument is the name followed by the literal
        // "|4".
        Thumb(visited.cover, "${visited.name}|4", 56.dp)
        // weight(1f) gives the text column all the width that the thumbnail and chevron leave.
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.Top) {
            Text(visited.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Four parts are joined with " · "; with 3 sessions and 12 runs, the English parts
            // read "visited 3×" and "12 runs".
            val meta =
                L("去过 ${visited.sessions} 次", "visited ${visited.sessions}×") +
                " · " + L("${visited.runs} 趟", "${visited.runs} runs") +
                " · " + Fmt.m(visited.vertical) +
                " · " + timeText(visited.last)
            // No overflow is set here, so a long summary is clipped rather than ending in an
            // ellipsis.
            Text(meta, color = Color(0x66FFFFFF), fontSize = 11.sp, maxLines = 1)
            Text(
                L("点开看那天的轨迹", "Open that day's track"),
                color = Beam.copy(alpha = 0.75f),
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        Text("›", color = Color(0x44FFFFFF), fontSize = 20.sp)
    }
}
