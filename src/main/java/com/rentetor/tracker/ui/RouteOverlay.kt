/*
 * Renders a numbered route on an osmdroid map by walking order, looking up each index in
 * pack.pistes and projecting its coordinates to screen pixels through drawPx. Each piste is
 * stroked twice, a wide light casing under a narrower line coloured by difficulty, and then gets a
 * badge. Both pack and order are set from outside and read on every draw. drawPx reuses one
 * GeoPoint and one Point, so the Pair it returns carries a copy of each result.
 */
package com.rentetor.tracker.ui

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Typeface

import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackPiste

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Draws the planned route: the selected pistes in order, plus a 1..N badge at the
 * midpoint of each. Pistes are matched by index against the cached PackLines.
 */
class RouteOverlay : Overlay() {

    var pack: PackLines? = null
    /**
     * Badge numbers follow positions in this list, not drawn pistes, so if id 9 is missing from
     * pack in [3, 9, 5], the badges read 1 and 3.
     */
    var order: List<Int> = emptyList()

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val gp = GeoPoint(0.0, 0.0)
    private val pt = Point()

    override fun draw(c: Canvas, osmv: MapView, shadow: Boolean) {
        // Skipping the shadow pass makes each frame paint once.
        if (shadow) return
        val p = pack ?: return
        if (order.isEmpty()) return
        // Clamped to at least 1 so strokes never shrink below their base pixel widths.
        val density = Resources.getSystem().displayMetrics.density.coerceAtLeast(1f)
        val proj = osmv.projection

        val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif", Typeface.BOLD)
            textSize = 10f * density; color = 0xFFFFFFFF.toInt()
        }
        val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG)

        order.forEachIndexed { i, id ->
            val piste: PackPiste = p.pistes.getOrNull(id) ?: return@forEachIndexed
            // A path needs two points, so single-point pistes get neither line nor badge.
            if (piste.lats.size < 2) return@forEachIndexed
            val path = Path()
            for (k in piste.lats.indices) {
                val xy = drawPx(proj, piste.lats[k], piste.lons[k])
                if (k == 0) path.moveTo(xy.first, xy.second) else path.lineTo(xy.first, xy.second)
            }
            // The casing goes first so the coloured stroke sits inside it, leaving (9 - 5) / 2 = 2
            // density-pixels of border per side.
            line.strokeWidth = 9f * density; line.color = 0xE6FFFFFF.toInt()
            c.drawPath(path, line)
            line.strokeWidth = 5f * density
            line.color = when (piste.diff) {
                "advanced" -> 0xFF111111.toInt()
                "intermediate" -> 0xFF2463EB.toInt()
                "beginner" -> 0xFF2E9E4F.toInt()
                else -> 0xFF3F4A52.toInt()
            }
            c.drawPath(path, line)

            // Number badge at the piste midpoint
            val mid = piste.lats.size / 2
            // With 5 points mid is 2, the centre; with 4 it is 2, the later middle point.
            val mp = drawPx(proj, piste.lats[mid], piste.lons[mid])
            badgeBg.color = 0xFF4C8DFF.toInt()
            val r = 9f * density
            c.drawCircle(mp.first, mp.second, r, badgeBg)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 1.6f * density; color = 0xFFFFFFFF.toInt()
            }
            c.drawCircle(mp.first, mp.second, r, ring)
            // The baseline is lowered so the digits sit roughly centred in the circle.
            c.drawText((i + 1).toString(), mp.first, mp.second + 3.4f * density, badgeText)
        }
    }

    private fun drawPx(proj: Projection, lat: Double, lon: Double): Pair<Float, Float> {
        gp.latitude = lat; gp.longitude = lon
        proj.toPixels(gp, pt)
        return pt.x.toFloat() to pt.y.toFloat()
    }
}
