/*
 * Groups coordinates by two-letter country code into one flag anchor per country, then draws those
 * flags over a rotating globe. Both builders put each anchor just north of the group's
 * 90th-percentile latitude, at its median longitude, and sort anchors by point count. The overlay
 * loads each flag PNG from assets, redraws about every 33 ms, and projects anchors through the
 * view's yaw, pitch and zoom. It takes flags in the given order and skips any that land too close
 * to one already drawn.
 */
package com.rentetor.tracker.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.rentetor.tracker.data.Resort
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

fun buildCountryFlagsFromPoints(points: List<Triple<String, Double, Double>>): List<CountryFlag> {
    if (points.isEmpty()) return emptyList()
    // Codes are uppercased first, so "at" and "AT" merge. Keys not exactly two characters long, or
    // blank, are dropped.
    val groups = points.groupBy { it.first.uppercase() }.filterKeys { it.length == 2 && it.isNotBlank() }
    return groups.map { (cc, list) ->
        val lats = list.map { it.second }.sorted(); val lons = list.map { it.third }.sorted()
        // Index at the 90th percentile, clamped into range: 5 points give index 4, the maximum; 20
        // points give 18, the second highest.
        val topLatBand = lats[(lats.size * 0.9).toInt().coerceIn(0, lats.size - 1)]
        // Latitude is 1.2 degrees above that band, capped at 84. Longitude is the median, the
        // upper middle for even counts, such as index 2 of 4.
        CountryFlag(cc, (topLatBand + 1.2).coerceAtMost(84.0), lons[lons.size / 2], list.size)
    }.sortedByDescending { it.count }
}

fun buildCountryFlags(resorts: List<Resort>): List<CountryFlag> {
    if (resorts.isEmpty()) return emptyList()
    val groups = resorts.groupBy { it.countryCode.uppercase() }.filterKeys { it.length == 2 && it.isNotBlank() }
    return groups.map { (cc, list) ->
        val lats = list.map { it.lat }.sorted(); val lons = list.map { it.lon }.sorted()
        val topLatBand = lats[(lats.size * 0.9).toInt().coerceIn(0, lats.size - 1)]
        CountryFlag(cc, (topLatBand + 1.2).coerceAtMost(84.0), lons[lons.size / 2], list.size)
    }.sortedByDescending { it.count }
}

@androidx.compose.runtime.Composable
fun GlobeFlagOverlay(handle: GlobeHandle, flags: List<CountryFlag>, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    if (flags.isEmpty()) return
    val context = androidx.compose.ui.platform.LocalContext.current
    val bitmaps = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Map<String, androidx.compose.ui.graphics.ImageBitmap>>(emptyMap()) }
    androidx.compose.runtime.LaunchedEffect(flags.map { it.cc }) {
        val map = HashMap<String, androidx.compose.ui.graphics.ImageBitmap>()
        // A missing or undecodable asset is left out, so that flag is never drawn.
        for (flag in flags) runCatching { context.assets.open("flags/${flag.cc}.png").use { input -> BitmapFactory.decodeStream(input)?.asImageBitmap()?.let { map[flag.cc] = it } } }
        bitmaps.value = map
    }
    val tick = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Runs while the overlay is composed; its increments drive the per-frame redraw.
    androidx.compose.runtime.LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(33); tick.intValue++ } }
    androidx.compose.foundation.Canvas(modifier) {
        val loaded = bitmaps.value; if (loaded.isEmpty()) return@Canvas
        val state = handle.view?.state ?: return@Canvas
        // Reading the tick makes the canvas redraw on every frame update
        if (tick.intValue < 0) return@Canvas
        val canvasWidth = size.width; val canvasHeight = size.height; val cx = canvasWidth * .5f; val centerYPx = state.centerY * canvasHeight
        val zoomScale = (state.size * cx * state.zoom / (canvasHeight / 2f) * tan(Math.toRadians(20.0)).toFloat()).coerceIn(0.0001f, 3.4f)
        // zoomScale acts as the tangent of the globe's angular radius, and 1/sin(atan(s)) is the
        // distance at which a unit sphere fills that angle; s = 1 gives about 1.414. The 1.12
        // floor keeps the camera outside the sphere.
        val sinHalf = kotlin.math.sin(kotlin.math.atan(zoomScale)); val rawDist = 1f / sinHalf
        val cameraDist = if (rawDist < 1.12f) 1.12f else rawDist
        val yaw = Math.toRadians(state.yaw.toDouble()); val pitch = Math.toRadians(state.pitch.toDouble())
        val cosYaw = cos(yaw); val sinYaw = sin(yaw); val cosPitch = cos(pitch); val sinPitch = sin(pitch)
        val focal = 1.0 / tan(Math.toRadians(20.0)); val aspect = (canvasWidth / canvasHeight).toDouble()
        // ndcCx is always 0 because cx is the canvas middle; ndcCy shifts the globe by centerY.
        val ndcCx = (cx / canvasWidth) * 2f - 1f; val ndcCy = 1f - (centerYPx / canvasHeight) * 2f
        val boxW = 26f * density; val boxH = 18f * density; val minSpacing = 26f * density
        val placed = ArrayList<Offset>()
        for (flag in flags) {
            val img = loaded[flag.cc] ?: continue
            val lat = Math.toRadians(flag.lat); val lon = Math.toRadians(flag.lon)
            val x0 = cos(lat) * cos(lon); val y0 = sin(lat); val z0 = -cos(lat) * sin(lon)
            // Rotate about the vertical axis by yaw, then about the horizontal axis by pitch, so
            // that z2 points toward the viewer.
            val x1 = cosYaw * x0 + sinYaw * z0; val y1 = y0; val z1 = -sinYaw * x0 + cosYaw * z0
            val x2 = x1; val y2 = cosPitch * y1 - sinPitch * z1; val z2 = sinPitch * y1 + cosPitch * z1
            // Only the near face shows. Alpha fades in linearly from z2 = 0.3 to 0.75; z2 = 0.5
            // gives about 0.44.
            if (z2 <= 0.3) continue; val alpha = ((z2 - 0.3f) / 0.45f).coerceIn(0.0, 1.0).toFloat(); if (alpha <= 0.05f) continue
            // Points behind or within 0.01 of the camera plane are skipped before the perspective
            // divide.
            val camZ = z2 - cameraDist; if (camZ >= -0.01) continue; val denom = -camZ
            val sx = (((x2 * focal / aspect / denom).toFloat() + ndcCx) * .5f + .5f) * canvasWidth
            val sy = (.5f - ((y2 * focal / denom).toFloat() + ndcCy) * .5f) * canvasHeight
            if (sx < -50f || sy < -50f || sx > canvasWidth + 50f || sy > canvasHeight + 50f) continue
            // Greedy declutter: when the list is count-sorted, busier countries claim their spots
            // first.
            val pos = Offset(sx, sy); if (placed.any { (it - pos).getDistance() < minSpacing }) continue
            placed.add(pos); val rect = Offset(sx - boxW / 2f, sy - boxH / 2f)
            drawRect(color = androidx.compose.ui.graphics.Color(0xCCFFFFFF), topLeft = Offset(rect.x - 1.5f * density, rect.y - 1.5f * density), size = Size(boxW + 3f * density, boxH + 3f * density))
            drawImage(image = img, srcOffset = IntOffset.Zero, srcSize = IntSize(img.width, img.height), dstOffset = IntOffset(rect.x.toInt(), rect.y.toInt()), dstSize = IntSize(boxW.toInt(), boxH.toInt()), alpha = alpha)
        }
    }
}
