/*
 * Draws each item's bitmap once along its polyline in screen pixels, placing it at the spot
 * farthest from badges already drawn in the same frame. On every draw, each item's points are
 * projected to pixels and the total path length is summed. The code then tries several fractions
 * of that length, walks to the segment holding each one and interpolates a point. The `stable`
 * list is shared across items within one draw call, so earlier items in the list get first pick
 * and later ones move aside. Items with fewer than two points are skipped.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay
import kotlin.math.hypot

/** 在缆车路段上贴缆车图标:沿线挑一个离已放置图标最远的位置。 */
internal class LiftBadges(private val map: MapView) : Overlay() {
    class Item(val bmp: Bitmap, val pts: List<GeoPoint>)
    /**
     * Replaced as a whole list, and draw reads it on every frame. List order decides which badge
     * gets placed first.
     */
    var items: List<Item> = emptyList()

    override fun draw(c: Canvas, view: MapView, shadow: Boolean) {
        if (shadow || items.isEmpty()) return
        val pj: Projection = view.projection
        val density = view.context.resources.displayMetrics.density

        val stable = ArrayList<FloatArray>()
        val pos = Point()
        for (item in items) {
            val n = item.pts.size
            if (n < 2) continue
            val xs = FloatArray(n); val ys = FloatArray(n)
            for (j in 0 until n) { pj.toPixels(item.pts[j], pos); xs[j] = pos.x.toFloat(); ys[j] = pos.y.toFloat() }
            var total = 0.0
            for (j in 1 until n) total += hypot((xs[j] - xs[j - 1]).toDouble(), (ys[j] - ys[j - 1]).toDouble())
            // 图标半径加边距
            val minSep = maxOf(item.bmp.width, item.bmp.height) / 2f + 5f * density

            var bx = 0f; var by = 0f; var best = -1f
            // 依次尝试沿线几个比例位置,离已放置图标足够远就停
            for (frac in floatArrayOf(0.5f, 0.35f, 0.65f, 0.25f, 0.75f)) {
                val target = total * frac
                var acc = 0.0; var j = 1
                // Finds the segment that holds target, with j capped at n-1 so it stays in range.
                // Example: segments of 30, 50 and 20 px with frac 0.5 give target 50; j stops at 2
                // with acc 30, so t = (50-30)/50 = 0.4.
                while (j < n - 1 && acc + hypot((xs[j] - xs[j - 1]).toDouble(), (ys[j] - ys[j - 1]).toDouble()) < target) {
                    acc += hypot((xs[j] - xs[j - 1]).toDouble(), (ys[j] - ys[j - 1]).toDouble()); j++
                }
                val segLen = hypot((xs[j] - xs[j - 1]).toDouble(), (ys[j] - ys[j - 1]).toDouble())
                // A zero-length segment from duplicate points uses t = 0 to avoid dividing by
                // zero.
                val t = if (segLen <= 0) 0f else ((target - acc) / segLen).toFloat().coerceIn(0f, 1f)
                val x = xs[j - 1] + (xs[j] - xs[j - 1]) * t
                val y = ys[j - 1] + (ys[j] - ys[j - 1]) * t
                // Distance to the nearest placed badge centre. With none placed it is 9999, so the
                // 0.5 candidate wins and the loop stops.
                val clear = stable.minOfOrNull { s -> hypot((s[0] - x).toDouble(), (s[1] - y).toDouble()).toFloat() } ?: 9999f
                if (clear > best) { best = clear; bx = x; by = y }
                // Stops once the spot clears two radii plus 4dp. A 32px bitmap at density 2 gives
                // minSep 26 and a threshold of 60px. Otherwise the best candidate seen so far is
                // kept.
                if (clear >= minSep * 2f + 4f * density) break
            }
            stable.add(floatArrayOf(bx, by, minSep))
            // Offsets by half the bitmap size so the icon is centred on the chosen point.
            c.drawBitmap(item.bmp, bx - item.bmp.width / 2f, by - item.bmp.height / 2f, null)
        }
    }
}
