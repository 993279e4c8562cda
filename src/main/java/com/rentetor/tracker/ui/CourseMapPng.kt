/*
 * Draws the course map off screen as a 1200×900 PNG. It takes the bounds of all track points, or
 * of the OSM lines when there are none, and projects longitude and latitude onto the canvas.
 * Longitude is shrunk by the cosine of the middle latitude. Pistes and lifts are drawn thin first,
 * and member tracks are drawn thick on top. With no usable points at all, the result is just the
 * background colour.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.graphics.toArgb
import com.rentetor.tracker.account.CourseTrack
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme
import com.rentetor.tracker.osm.PisteStyle
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/** The course map as a PNG: pistes and lifts under every member's track, fitted to the tracks (to the pistes without any). */
internal fun renderCourseMapPng(tracks: List<CourseTrack>, osm: OsmData, scheme: PisteScheme): ByteArray {
    val w = 1200; val h = 900; val pad = 40.0
    // A point at 0,0 is an entry the parser could not read.
    fun pts(la: DoubleArray, lo: DoubleArray) = la.indices.filter { la[it] != 0.0 || lo[it] != 0.0 }
    val fit = tracks.flatMap { t -> pts(t.lats, t.lons).map { t.lats[it] to t.lons[it] } }
        .ifEmpty { osm.lines.flatMap { l -> pts(l.lats, l.lons).map { l.lats[it] to l.lons[it] } } }
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(0xFFF2F4EE.toInt())
    if (fit.isNotEmpty()) {
        val minLat = fit.minOf { it.first }; val maxLat = fit.maxOf { it.first }
        val minLon = fit.minOf { it.second }; val maxLon = fit.maxOf { it.second }
        // At a middle latitude of 45°, k ≈ 0.707, so a degree of longitude takes about 0.7 of the
        // width of a degree of latitude.
        val k = cos(Math.toRadians((minLat + maxLat) / 2))
        // The 1e-6 floor keeps a single point, or a purely north–south or east–west track, from
        // dividing by zero.
        val spanX = max((maxLon - minLon) * k, 1e-6); val spanY = max(maxLat - minLat, 1e-6)
        // With 40 px padding the usable area is 1120×820. For spanX 0.02 and spanY 0.01, scale =
        // min(56000, 82000) = 56000. The centring below then gives offX = 40 and offY = 170.
        val scale = min((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)
        val offX = (w - spanX * scale) / 2; val offY = (h - spanY * scale) / 2
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        fun line(la: DoubleArray, lo: DoubleArray, color: Int, width: Float) {
            val path = Path()
            pts(la, lo).forEachIndexed { n, i ->
                val x = (offX + (lo[i] - minLon) * k * scale).toFloat(); val y = (h - offY - (la[i] - minLat) * scale).toFloat()
                // Dropped 0,0 points do not break the path; the line joins their neighbours
                // directly.
                if (n == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            paint.color = color; paint.strokeWidth = width
            c.drawPath(path, paint)
        }
        // OSM lines outside the fitted box are drawn off the canvas edge and clipped.
        for (l in osm.lines) line(l.lats, l.lons, PisteStyle.colorFor(l, scheme), 3f)
        for (t in tracks) line(t.lats, t.lons, courseColor(t.color).toArgb(), 6f)
    }
    // PNG is lossless, so the quality argument has no effect on the bytes.
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
