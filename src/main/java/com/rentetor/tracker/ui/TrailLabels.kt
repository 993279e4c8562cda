/*
 * Draws trail names as rounded pill labels along map polylines, doing nothing in the shadow pass
 * or below zoom 13.5. Each item's points are projected to pixels, and three spots along the path
 * are tried. The spot farthest from any lift wins, and the label is rotated to match its segment.
 * Labels too near a lift, or overlapping one already placed in this pass, are skipped, so earlier
 * items in the list claim space first. Both lists are read fresh on every draw.
 */
package com.rentetor.tracker.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF

import kotlin.math.atan2
import kotlin.math.hypot

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

internal class TrailLabels(private val map: MapView) : Overlay() {
    class Item(
        val text: String,
        val pts: List<GeoPoint>,
        val color: Int,
        val tag: String? = null
    )

    var items: List<Item> = emptyList()

    /**
     * Lift positions labels keep clear of; when empty, dx falls back to 9999 and no spot is
     * rejected for lift proximity.
     */
    var liftPoints: List<GeoPoint> = emptyList()

    override fun draw(c: Canvas, view: MapView, shadow: Boolean) {
        if (shadow || items.isEmpty() || view.zoomLevelDouble < 13.5) return
        val proj = view.projection
        val density = view.context.resources.displayMetrics.density
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xFFF1F3EE.toInt()
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            isFakeBoldText = true
            textSize = 10.5f * density
        }
        val tagBoxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            isFakeBoldText = true
            textSize = 9f * density
            textAlign = Paint.Align.CENTER
        }
        val liftPix = liftPoints.map { p ->
            val pt = Point(); proj.toPixels(p, pt); pt.x.toFloat() to pt.y.toFloat()
        }
        val liftRadius = 34f * density
        val placed = ArrayList<FloatArray>()
        val pt = Point()
        for (it in items) {
            val w = textPaint.measureText(it.text)
            // A path needs at least two points to have a segment to place text on.
            if (it.pts.size < 2) continue
            val xs = FloatArray(it.pts.size); val ys = FloatArray(it.pts.size)
            for (i in it.pts.indices) { proj.toPixels(it.pts[i], pt); xs[i] = pt.x.toFloat(); ys[i] = pt.y.toFloat() }
            var total = 0.0
            for (i in 1 until xs.size) total += hypot((xs[i] - xs[i - 1]).toDouble(), (ys[i] - ys[i - 1]).toDouble())
            // The path must fit the text plus 22dp. For example, 60px of text at density 2 needs
            // 104px of path.
            if (total < w + 22f * density) continue
            var bestX = 0f; var bestY = 0f; var bestAng = 0f; var bestDx = -1f
            // Candidates are tried at the midpoint first; the strict comparison below keeps the
            // earlier candidate on ties.
            for (fraction in floatArrayOf(0.5f, 0.3f, 0.7f)) {
                val target = total * fraction
                var run = 0.0
                var i = 1
                // Walks segments until adding the next one would reach target. Because i stops at
                // the last segment, i-1 and i stay valid indices.
                while (i < xs.size - 1 && run + hypot((xs[i] - xs[i - 1]).toDouble(), (ys[i] - ys[i - 1]).toDouble()) < target) { run += hypot((xs[i] - xs[i - 1]).toDouble(), (ys[i] - ys[i - 1]).toDouble()); i++ }
                val segLen = hypot((xs[i] - xs[i - 1]).toDouble(), (ys[i] - ys[i - 1]).toDouble())
                // Fraction into segment i. For example, run 40, target 50 and segLen 20 give t =
                // 0.5. A zero-length segment uses 0.
                val t = ((target - (run)) / segLen).toFloat().let { if (segLen <= 0) 0f else it.coerceIn(0f, 1f) }
                val masterX = xs[i - 1] + (xs[i] - xs[i - 1]) * t
                val masterY = ys[i - 1] + (ys[i] - ys[i - 1]) * t
                val dx = liftPix.minOfOrNull { (lx, ly) -> (lx - masterX) * (lx - masterX) + (ly - masterY) * (ly - masterY) }?.let { kotlin.math.sqrt(it) } ?: 9999f
                // The angle is folded into -90..90 so text never reads upside down. For example,
                // 135 becomes -45.
                if (dx > bestDx) { bestDx = dx; bestX = masterX; bestY = masterY; var a = Math.toDegrees(atan2((ys[i] - ys[i - 1]).toDouble(), (xs[i] - xs[i - 1]).toDouble())).toFloat(); if (a > 90f) a -= 180f; if (a < -90f) a += 180f; bestAng = a }
            }
            // dx is never negative, so bestDx is set after the first candidate. This rejects the
            // label when even the best spot is within 34dp of a lift.
            if (bestDx >= 0f && bestDx < liftRadius) continue
            val halfW = w / 2f + 6f * density; val halfH = 13f * density
            // Axis-aligned overlap test against stored [left, top, right, bottom] boxes, ignoring
            // rotation. halfH of 13dp exceeds the pill's 7.5dp half height, leaving a vertical
            // margin.
            val overlap = placed.any { val rect = it; bestX + halfW > rect[0] && bestX - halfW < rect[2] && bestY + halfH > rect[1] && bestY - halfH < rect[3] }
            if (overlap) continue
            placed.add(floatArrayOf(bestX - halfW, bestY - halfH, bestX + halfW, bestY + halfH))
            textPaint.color = it.color
            // Rotates about the label centre; restore comes before the tag so the tag is drawn
            // unrotated.
            c.save(); c.rotate(bestAng, bestX, bestY)
            val pad = 3.5f * density
            c.drawRoundRect(bestX - w / 2f - pad, bestY - 15f * density / 2f, bestX + w / 2f + pad, bestY + 15f * density / 2f, 15f * density / 2f, 15f * density / 2f, boxPaint)
            // Offsetting by half of descent plus ascent centres the text vertically on bestY.
            c.drawText(it.text, bestX - w / 2f, bestY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            c.restore()
            // 在线路起点绘制标签
            val tag = it.tag
            // The tag is only drawn at zoom 15 or above, as a small outlined box at the path's
            // first point.
            if (tag != null && view.zoomLevelDouble >= 15.0 && it.pts.isNotEmpty()) {
                proj.toPixels(it.pts[0], pt)
                val cx = pt.x.toFloat(); val cy = pt.y.toFloat()
                val bw = 9f * density; val bh = 7f * density
                val rect = RectF(cx - bw, cy - bh, cx + bw, cy + bh)
                val r = 2.5f * density
                c.drawRoundRect(rect, r, r, boxPaint)
                val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 1.2f * density; color = it.color
                }
                c.drawRoundRect(rect, r, r, ring)
                tagBoxPaint.color = it.color
                c.drawText(tag.take(3), cx, cy - (tagBoxPaint.descent() + tagBoxPaint.ascent()) / 2f, tagBoxPaint)
            }
        }
    }
}
