/*
 * An osmdroid overlay that skips shadow passes and empty lists. Otherwise it projects each
 * (latitude, longitude, label) triple to screen pixels and paints the label centered over a filled
 * rounded rectangle sized to the measured text. It reuses one GeoPoint and one Point for every
 * item, and scales text size and padding by display density.
 */
package com.rentetor.tracker.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// Draws elevation labels at their map positions, each on a rounded plate.
internal class ElevMarksOverlay : Overlay() {
    var items: List<Triple<Double, Double, String>> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFakeBoldText = true; color = 0xFF37414D.toInt(); textAlign = Paint.Align.CENTER
    }
    private val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF2FFFFFF.toInt(); style = Paint.Style.FILL }
    private val point = GeoPoint(0.0, 0.0)
    private val out = Point()
    override fun draw(c: Canvas, osmv: MapView, shadow: Boolean) {
        if (shadow || items.isEmpty()) return
        val pj = osmv.projection
        // Display scale factor (px per dp)
        val dens = osmv.context.resources.displayMetrics.density
        paint.textSize = 10f * dens
        for ((lat, lon, text) in items) {
            point.latitude = lat; point.longitude = lon
            pj.toPixels(point, out)
            val px = out.x.toFloat(); val py = out.y.toFloat()
            val w = paint.measureText(text)
            val pad = 4f * dens
            // The plate runs from 8dp above to 5dp below the text baseline. For example, at
            // density 2 a label measuring 40px gets a plate 56px wide and 26px tall.
            c.drawRoundRect(px - w / 2 - pad, py - 8f * dens, px + w / 2 + pad, py + 5f * dens, pad, pad, plate)
            c.drawText(text, px, py, paint)
        }
    }
}
