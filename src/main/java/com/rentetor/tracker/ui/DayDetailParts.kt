package com.rentetor.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.analysis.Segment
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L

/** Speed colour scale from 10 km/h to [maxKmh] (at least 30), as SpeedPalette colours the runs. */
@Composable
internal fun SpeedLegend(maxKmh: Double, modifier: Modifier = Modifier) {
    Row(modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xCC000000)).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("10", color = Color.White, style = MaterialTheme.typography.labelSmall)
        Box(Modifier.padding(horizontal = 4.dp).size(60.dp, 6.dp).clip(RoundedCornerShape(3.dp))
            .background(Brush.horizontalGradient(SpeedPalette.colors)))
        Text("${maxOf(30.0, maxKmh).toInt()} km/h", color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

/** Altitude over the day; lifts grey, runs orange; the cursor marks time [t]; a tap seeks to the nearest fix. */
@Composable
internal fun ElevationProfile(samples: List<ProfileSample>, minAlt: Double, maxAlt: Double, t: Long,
    modifier: Modifier = Modifier, onSeek: (Int) -> Unit) {
    if (samples.size < 2) return
    val t0 = samples.first().t; val t1 = samples.last().t
    val span = (t1 - t0).coerceAtLeast(1L).toFloat()
    val hAlt = (maxAlt - minAlt).coerceAtLeast(1.0)
    Canvas(modifier.pointerInput(samples) {
        detectTapGestures { p ->
            val at = t0 + (p.x / size.width) * span
            onSeek(samples.minBy { kotlin.math.abs(it.t - at) }.i)
        }
    }) {
        fun pos(s: ProfileSample) = Offset((s.t - t0) / span * size.width,
            size.height - ((s.alt - minAlt) / hAlt * size.height).toFloat())
        for (k in 1 until samples.size) {
            val a = samples[k - 1]; val b = samples[k]
            if (a.series != b.series) continue
            val c = when (b.type) { SegType.RUN -> Color(RUN_COLOR); SegType.LIFT -> Color(LIFT_COLOR); else -> Color.Gray }
            drawLine(c, pos(a), pos(b), 2.dp.toPx())
        }
        val x = (t - t0) / span * size.width
        drawLine(Color(0xFFFFD60A), Offset(x, 0f), Offset(x, size.height), 1.5.dp.toPx())
    }
}

/** The day's totals at the head of the segment list. */
@Composable
internal fun DaySummary(ds: DayStats, maxDeg: Double, data: DayData) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(data.resort?.name ?: L("未识别的雪场", "Unknown resort"), fontWeight = FontWeight.Bold)
        Text(L("${ds.runCount} 趟滑行 · ${ds.liftCount} 次缆车 · 落差 ${Fmt.m(ds.runVertical)} · 滑行 ${Fmt.km(ds.runDistance)}",
            "${ds.runCount} runs · ${ds.liftCount} lifts · ${Fmt.m(ds.runVertical)} vertical · ${Fmt.km(ds.runDistance)} skied"),
            style = MaterialTheme.typography.bodySmall)
        Text(L("最高 ${Fmt.kmh(ds.maxSpeed)} km/h · 海拔 ${Fmt.m(ds.minAlt)}–${Fmt.m(ds.maxAlt)} · 最陡 ${DayExtra.slopeText(maxDeg)} · 用时 ${Fmt.duration(ds.totalTimeMs)}",
            "top ${Fmt.kmh(ds.maxSpeed)} km/h · alt ${Fmt.m(ds.minAlt)}–${Fmt.m(ds.maxAlt)} · steepest ${DayExtra.slopeText(maxDeg)} · ${Fmt.duration(ds.totalTimeMs)}"),
            style = MaterialTheme.typography.bodySmall)
    }
}

/** One run or lift of the day; [name] is the matched piste or lift. */
@Composable
internal fun SegmentRow(a: Analysis, s: Segment, name: String?, selected: Boolean, onClick: () -> Unit) {
    val run = s.type == SegType.RUN
    Row(Modifier.fillMaxWidth().background(if (selected) Color(0x33FFD60A) else Color.Transparent)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(4.dp).size(4.dp, 28.dp).background(Color(if (run) RUN_COLOR else LIFT_COLOR)))
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text("${Fmt.hm(s.startTime)}  " + (if (run) L("滑行", "Run") else L("缆车", "Lift")) + (name?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.bodyMedium)
            Text("${Fmt.m(s.vertical)} · ${Fmt.km(s.distance)} · ${Fmt.duration(s.durationMs)}" +
                (if (run) " · ${Fmt.kmh(s.maxSpeed)} km/h" else ""), style = MaterialTheme.typography.bodySmall)
        }
    }
}
