/*
 * Renders a rounded card that summarises GNSS status as one lazy-list item, reading satellite
 * counts and support from GnssMonitor.State and fix and accuracy from LiveState. A headline, a
 * subtitle and a row of three equal stat boxes are built from these. lastAgo is a plain Long fixed
 * at construction, so its value changes only when the caller creates a new instance.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.tracking.LiveState
import com.rentetor.tracker.util.L

internal class SatelliteStatusItem(
    private val lastAgo: Long,
    private val g: State<GnssMonitor.State>,
    private val live: State<LiveState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(CardBg)
                .padding(16.dp)
        ) {
            Text(
                text = when {
                    // This is checked first, so when supported is false the permission message
                    // wins even if a fix is reported.
                    !g.value.supported -> L("没有定位权限", "No location permission")
                    live.value.hasFix -> L("已锁定定位", "Position locked")
                    g.value.total > 0 -> L("正在锁星…", "Locking satellites…")
                    else -> L("搜索卫星中…", "Searching satellites…")
                },
                color = when { live.value.hasFix -> Good; g.value.total > 0 -> Warn; else -> Color.White },
                fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (live.value.hasFix)
                    L(
                        "精度 ±${live.value.accuracy.toInt()} m" +
                            (if (lastAgo in 0..600) " · ${lastAgo}s 前更新" else ""),
                        "Accuracy ±${live.value.accuracy.toInt()} m" +
                            (if (lastAgo in 0..600) " · updated ${lastAgo}s ago" else ""),
                    )
                else if (live.value.accuracy > 0)
                    L("有信号但精度不够（±${live.value.accuracy.toInt()} m），继续等 GPS 锁星",
                      "Signal received but not accurate enough yet (±${live.value.accuracy.toInt()} m)")
                else L("室外开阔处 10~60 秒；室内/车库基本定不上",
                       "10–60 s outdoors; no fix indoors or in garages"),
                color = Dim, fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            // Each StatBox has weight 1f, so the three boxes share the row width equally.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatBox(L("在视野", "In view"), "${g.value.total}", Modifier.weight(1f))
                StatBox(L("参与定位", "In fix"), "${g.value.fixCount}", Modifier.weight(1f))
                // Accuracy shows a dash unless there is a fix, even when the subtitle reports a
                // positive accuracy.
                StatBox(L("精度", "Accuracy"), if (live.value.hasFix) "±${live.value.accuracy.toInt()}m" else "—", Modifier.weight(1f))
            }
        }
    }
}
