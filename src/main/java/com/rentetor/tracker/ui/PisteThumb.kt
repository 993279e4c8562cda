/*
 * Draws a small rounded thumbnail of ski pistes and lifts from OSM data, or a placeholder message
 * when there are no pistes. PisteThumb chooses between the placeholder and a Canvas that calls
 * drawPistes, and overlays a hint pill only when pistes exist. drawPistes fits all coordinates
 * into the canvas with a trimmed bounding box, then strokes the lifts, then the pistes on top.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.util.L

@Composable
fun PisteThumb(
    data: OsmData?, scheme: PisteScheme, modifier: Modifier = Modifier,
    showHint: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // The clickable modifier is added only when onClick is non-null, so without a handler the
    // thumbnail takes no taps.
    Box(modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFFF2F4EE))
        .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        contentAlignment = Alignment.TopStart) {
        if (data == null || data.pistes.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(L("还没有雪道数据", "No piste data yet"), color = Color(0xFF8A8A7C), fontSize = 11.sp)
            }
        } else {
            Canvas(Modifier.fillMaxSize().padding(6.dp)) { drawPistes(data, scheme) }
        }
        // This repeats the emptiness check of the canvas branch, so the hint never sits over the
        // placeholder text.
        if (showHint && data != null && !data.pistes.isEmpty()) {
            Box(Modifier.align(Alignment.BottomEnd).padding(6.dp)
                .clip(RoundedCornerShape(50)).background(Color(0xCC1B2A22))
                .padding(horizontal = 8.dp, vertical = 3.dp)) {
                Text(L("点开看雪道全图", "Tap to open the full map"), color = Color(0xFFC9E6D3), fontSize = 9.sp)
            }
        }
    }
}

private fun DrawScope.drawPistes(osm: OsmData, scheme: PisteScheme) {
    // Robust fit bounds so far-away stray pistes don't compress the main drawing.
    val lats = osm.pistes.flatMap { it.lats.asIterable() }.sorted()
    val lons = osm.pistes.flatMap { it.lons.asIterable() }.sorted()
    // With fewer than four coordinates nothing is drawn and the canvas stays blank.
    if (lats.size < 4 || lons.size < 4) return
    // Both indices come from the latitude count; with 100 points i is 4 and j is 96, so the four
    // lowest and three highest values on each axis fall outside the fit.
    val i = (lats.size * 0.04).toInt()
    val j = (lats.size * 0.96).toInt().coerceAtMost(lats.size - 1)
    val minLat = lats[i]; val maxLat = lats[j]; val minLon = lons[i]; val maxLon = lons[j]
    // The floor prevents a division by zero when every point shares one latitude.
    val latSpan = (maxLat - minLat).coerceAtLeast(1e-6)
    // East-west degrees shrink with latitude, so longitude is scaled by the cosine of the mid latitude.
    val kx = Math.cos(Math.toRadians((minLat + maxLat) / 2))
    val lonSpan = ((maxLon - minLon) * kx).coerceAtLeast(1e-6)
    // One scale for both axes keeps the shape undistorted, and the smaller ratio makes it fit; the
    // offsets centre the leftover space.
    val scale = minOf(size.width / lonSpan, size.height / latSpan)
    val offX = (size.width - lonSpan * scale) / 2
    val offY = (size.height - latSpan * scale) / 2
    fun px(lon: Double) = (offX + (lon - minLon) * kx * scale).toFloat()
    // Screen y grows downward, so latitude is measured up from the bottom edge.
    fun py(lat: Double) = (size.height - offY - (lat - minLat) * scale).toFloat()

    // Lifts are drawn first, underneath the pistes
    for (l in osm.lifts) {
        if (l.lats.size < 2) continue
        val p = Path()
        for (k in l.lats.indices) {
            val x = px(l.lons[k]); val y = py(l.lats[k])
            if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        drawPath(p, Color(0xFF9AA7B2), style = Stroke(width = 3.2f, cap = StrokeCap.Round))
    }

    for (line in osm.pistes) {
        // Single-point lines cannot form a path and are skipped.
        if (line.lats.size < 2) continue
        val p = Path()
        for (k in line.lats.indices) {
            val x = px(line.lons[k]); val y = py(line.lats[k])
            if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        val color = Color(PisteStyle.colorFor(line, scheme))
        // The wider white stroke under the coloured one gives each piste a light outline where it
        // crosses lifts or other pistes.
        drawPath(p, Color.White, style = Stroke(width = 4.4f, cap = StrokeCap.Round))
        drawPath(p, color, style = Stroke(width = 2.4f, cap = StrokeCap.Round))
    }
    drawCircle(Color(0x33000000), radius = 3f, center = Offset(8f, 8f))
}
