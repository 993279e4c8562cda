package com.rentetor.tracker.ui

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface

import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackPiste
import com.rentetor.tracker.data.elevationMarks
import com.rentetor.tracker.geo.GeoMath

import kotlin.math.atan2
import kotlin.math.cos

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Draws ski-area symbols from the offline pack directly on the map: lift cables and station
 * badges, rotated piste name labels, elevation marks and POI badges. Zoom-gated and
 * collision-avoided so a whole-area view stays clean and detail only appears when zoomed in.
 */
class PackSymbolsOverlay : Overlay() {

    var pack: PackLines? = null
    var showLabels: Boolean = true

    /** Diagnostic: draw the piste label text in solid red to prove it reaches the canvas. */
    var debugRed: Boolean = false
    var showLifts: Boolean = true

    private val standard: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    private val bold: Typeface = Typeface.create("sans-serif", Typeface.BOLD)

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = standard
        textAlign = Paint.Align.CENTER
        color = 0xFF2A3442.toInt()
    }
    private val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xF2FFFFFF.toInt()   // near-opaque white
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = 0xFFCFE0F5.toInt()
    }
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = bold
        textAlign = Paint.Align.CENTER
        color = 0xFFEAF2FB.toInt()
    }

    // Reused scratch objects.
    private val gp = GeoPoint(0.0, 0.0)
    private val pt = Point()
    private val r = RectF()
    private val taken = ArrayList<RectF>()

    // Both draw entry points route to drawImpl.
    @Deprecated("compat")
    override fun draw(c: Canvas, mapView: MapView, shadow: Boolean) = drawImpl(c, mapView.projection, shadow)

    @Deprecated("compat")
    override fun draw(c: Canvas, projection: Projection) = drawImpl(c, projection, false)

    private fun drawImpl(c: Canvas, proj: Projection, shadow: Boolean) {
        val p = pack ?: return
        if (shadow) return
        // Floored at 1 so dp sizes never shrink below their pixel values.
        val density = Resources.getSystem().displayMetrics.density.coerceAtLeast(1f)
        val zoom = proj.zoomLevel
        val w = proj.width
        val h = proj.height
        // Rects are rebuilt every frame; section order sets priority, so lift badges beat piste
        // labels, which beat elevation marks and POI labels.
        taken.clear()

        // ---- Lift cables FIRST, so boxes/labels paint over them. ----
        if (showLifts) for (l in p.lifts) {
            // A path needs at least two points.
            if (l.lats.size < 2) continue
            val path = Path()
            for (i in l.lats.indices) {
                val (x, y) = project(proj, l.lats[i], l.lons[i])
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            line.strokeWidth = 3.4f * density; line.color = 0x558B9AAB; c.drawPath(path, line)   // soft casing
            line.strokeWidth = 1.2f * density; line.color = 0xCCFFFFFF.toInt(); c.drawPath(path, line)  // cable core
        }

        // ---- Lift stations: a compact glyph badge per lift, with collision avoidance so
        //      densely-stacked stations don't pile on each other. ----
        if (showLifts && zoom >= 12.0) {
            val boxSize = 18f * density
            num.textSize = 8f * density
            glyph.strokeWidth = 1.3f * density
            lifts@ for (l in p.lifts) {
                val lp = l.anchor()
                val (x, y) = project(proj, lp.first, lp.second)
                r.set(x - boxSize / 2, y - boxSize / 2, x + boxSize / 2, y + boxSize / 2)
                // First badge placed wins; an overlapping later lift is skipped entirely, name
                // included.
                for (t in taken) if (RectF.intersects(t, r)) continue@lifts
                taken.add(RectF(r))
                val color = when (l.kind.lowercase()) {
                    "gondola", "cable_car" -> 0xFFE5484D.toInt()
                    "chair_lift", "mixed_lift" -> 0xFF2463EB.toInt()
                    "platter", "drag_lift", "rope_tow", "t_bar", "magic_carpet" -> 0xFF2E9E4F.toInt()   // tows: green
                    else -> 0xFF3F4A52.toInt()
                }
                box.color = color
                val rad = 4f * density
                c.drawRoundRect(r, rad, rad, box)
                box.style = Paint.Style.STROKE; box.strokeWidth = 1.0f * density
                box.color = 0x55FFFFFF.toInt(); c.drawRoundRect(r, rad, rad, box)
                // Restores FILL because the next lift's fill uses the same paint.
                box.style = Paint.Style.FILL
                // Mode glyph on the box: chair = a little chair (backrest+seat+legs), gondola /
                // cable car = a cabin, tows = a stalk + handle bar, anything else = an uplift arrow.
                val h = boxSize / 2
                when (l.kind.lowercase()) {
                    "chair_lift", "mixed_lift" -> {
                        val top = y - 0.55f * h; val seat = y - 0.05f * h; val leg = y + 0.25f * h
                        c.drawLine(x, top, x, seat, glyph)                 // backrest
                        c.drawLine(x - 0.45f * h, seat, x + 0.45f * h, seat, glyph)  // seat
                        c.drawLine(x - 0.45f * h, seat, x - 0.45f * h, leg, glyph)   // left leg
                        c.drawLine(x + 0.45f * h, seat, x + 0.45f * h, leg, glyph)   // right leg
                    }
                    "cable_car", "gondola" -> {
                        val cw = 0.42f * h
                        c.drawRect(x - cw, y - 0.35f * h, x + cw, y + 0.25f * h, glyph)  // cabin
                    }
                    "platter", "drag_lift", "rope_tow", "t_bar" -> {
                        // Tow handle: a stalk + crossbar.
                        val top = y - 0.55f * h
                        c.drawLine(x, top, x, y, glyph)                   // stalk
                        c.drawLine(x - 0.4f * h, y, x + 0.4f * h, y, glyph) // handle bar
                    }
                    else -> { // magic carpet or unknown: keep the simple uplift arrow
                        val top = y - 0.5f * h
                        val tip = y + 0.15f * h
                        c.drawLine(x, top, x, tip, glyph)
                        c.drawLine(x - 0.35f * h, tip, x + 0.35f * h, tip, glyph)
                    }
                }
                // Optional little name under the station, in its accent colour.
                val nm = l.labelText
                if (nm.isNotBlank()) {
                    // The size set here persists for later names; num is used only for these names
                    // inside this loop.
                    num.textSize = 9.5f * density; num.color = color
                    c.drawText(nm, x, y + boxSize / 2 + 10f * density, num)
                }
            }
        }

        // ---- Pistes: zoom-gated name labels, highest priority / longest first. ----
        if (showLabels && zoom >= 12.4) {
            // Scale label size with zoom.
            val ts = (8f + (zoom - 12.4).toFloat() * 1.1f).coerceIn(8f, 13.5f)
            text.textSize = ts * density
            // Guarantees a valid labelAt index and at least one segment before any indexing below.
            val labeled = p.pistes.filter { labelText(it).isNotBlank() && it.labelAt in it.lats.indices && it.lats.size > 1 }
            var placed = 0
            // A positive label priority replaces the length in metres as the sort key, so both
            // compete on one scale.
            for (pp in labeled.sortedByDescending { if (it.labelPriority > 0) it.labelPriority.toDouble() else it.lengthM }) {
                // Only drawn labels count toward the cap of 26; labels skipped for length do not.
                if (placed >= 26) break
                val fracs = listOf(0.5, 0.35, 0.75, 0.2, 0.85)
                // pointOn returns null only for a piste with zero total length, which affects
                // every fraction alike, so in practice the first fraction (the midpoint) is used
                // or none is.
                val candidates = fracs.mapNotNull { pointOn(pp, it) }
                // Fallback is the stored label vertex, drawn horizontal.
                val pos = candidates.firstOrNull() ?: Triple(pp.lats[pp.labelAt.coerceIn(0, pp.lats.lastIndex)], pp.lons[pp.labelAt.coerceIn(0, pp.lats.lastIndex)], 0f)
                val (lt, lg, ang0) = pos
                val (x, y) = project(proj, lt, lg)
                val label = labelText(pp)
                if (label.length > 18) continue
                // Flipped by 180° into ±90°, then clamped to ±75° so a label never reads vertically or upside down.
                val ang = (if (ang0 > 90f) ang0 - 180f else if (ang0 < -90f) ang0 + 180f else ang0).coerceIn(-75f, 75f)
                val tw = text.measureText(label)
                val th = text.textSize
                // Approx axis-aligned bounds of the rotated label for collision.
                val rad = Math.toRadians(ang.toDouble())
                // Axis-aligned size of a rotated rectangle is w|cos|+h|sin| by w|sin|+h|cos|; for
                // tw 100, th 20 at 30° that is about 96.6 by 67.3 before padding.
                val bw = (Math.abs(tw * Math.cos(rad)) + Math.abs(th * Math.sin(rad))).toFloat() + 4f * density
                val bh = (Math.abs(tw * Math.sin(rad)) + Math.abs(th * Math.cos(rad))).toFloat() + 4f * density
                // Tried in order: centred, then up, down, left and right by a fraction of the
                // label's own bounds.
                val dirs = listOf(0f to 0f, 0f to -bh * 0.42f, 0f to bh * 0.42f, -bw * 0.28f to 0f, bw * 0.28f to 0f)
                // If no offset is free the label is still drawn, unshifted.
                var ox = 0f; var oy = 0f
                for ((dx, dy) in dirs) {
                    r.set(x + dx - bw / 2, y + dy - bh / 2, x + dx + bw / 2, y + dy + bh / 2)
                    // Each edge is given 3dp of slack, so neighbouring rects may overlap by up to
                    // that much before counting as a collision.
                    val ok = taken.none { t -> t.left + 3f * density < r.right && r.left + 3f * density < t.right && t.top + 3f * density < r.bottom && r.top + 3f * density < t.bottom }
                    if (ok) { ox = dx; oy = dy; break }
                }
                val cx = x + ox; val cy = y + oy
                taken.add(RectF(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2))

                c.save()
                c.rotate(-ang, cx, cy)                       // osmdroid Y+ is down, so negate the angle
                // In debug mode the plate is fully transparent so only the red text shows.
                plate.color = if (debugRed) 0x00FFFFFF else 0xF2FFFFFF.toInt()
                val pad = 2.5f * density
                val half = tw / 2
                // The plate spans 0.72 of the text size above the centre and 0.42 below, matching
                // the baseline shift used for the text.
                c.drawRoundRect(cx - half - pad, cy - th * 0.72f, cx + half + pad, cy + th * 0.42f, pad, pad, plate)
                text.typeface = bold
                text.color = if (debugRed) 0xFFFF1744.toInt() else diffColor(pp.diff)
                c.drawText(label, cx, cy + th * 0.08f, text)   // baseline so the pill centres on the label
                c.restore()
                placed++
            }
        }

        // ---- Elevation marks, drawn small and only when zoomed in enough; collision-checked
        // against the rects above so they never clobber a name or a lift box.
        if (zoom >= 13.6) {
            // A failure while building marks drops them for this frame instead of aborting the
            // whole draw.
            val marks = runCatching { p.elevationMarks() }.getOrDefault(emptyList())
            if (marks.isNotEmpty()) {
                // Local paint, left-aligned, shadowing the badge-name paint.
                val num = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = bold; textSize = 10f * density; color = 0xFF1A1A1A.toInt(); textAlign = Paint.Align.LEFT }
                val plate2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF2FFFFFF.toInt() }
                var shown = 0
                elevs@ for ((lt, lg, label) in marks) {
                    if (shown >= 16) break
                    val (x, y) = project(proj, lt, lg)
                    val isUp = label.startsWith("▲"); val txt = label
                    val tw = num.measureText(txt); val th = num.textSize * 1.5f
                    // The mark's rect sits 8dp right of the point, leaving the point and wedge
                    // uncovered.
                    r.set(x + 8f * density, y - th, x + 8f * density + tw + 4f * density, y + 0.6f * th)
                    for (t in taken) if (RectF.intersects(t, r)) continue@elevs
                    taken.add(RectF(r))
                    val pad = 2f * density
                    c.drawRoundRect(r.left - pad, r.top, r.right, r.bottom, 3f * density, 3f * density, plate2)
                    if (isUp) { // tiny up wedge
                        val wedge = Path().apply { moveTo(x, y - 13f * density); lineTo(x - 6f * density, y - 2f * density); lineTo(x + 6f * density, y - 2f * density); close() }
                        c.drawPath(wedge, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1A1A1A.toInt() })
                    }
                    // The space after the marker is removed before drawing.
                    c.drawText(txt.replace("▲ ", "▲"), r.left, y + num.textSize * 0.35f, num)
                    shown++
                }
            }
        }

        // ---- Points of interest: category-coloured icon badges. The icon is always shown;
        // the short label only at detailed zoom. ----
        if (p.pois.isNotEmpty() && zoom >= 13.8) {
            val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = bold; textSize = 9f * density; color = 0xFFFFFFFF.toInt() }
            val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF2FFFFFF.toInt() }
            val lab = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = bold; textSize = 9f * density; color = 0xFF1A1A1A.toInt() }
            // POI badges are drawn without a collision check; only their labels are tested against
            // placed rects.
            poiLoop@ for (poi in p.pois) {
                val (x, y) = project(proj, poi.lat, poi.lon)
                val rad = 8.5f * density
                val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = poi.color() }
                c.drawCircle(x, y, rad + 1.2f * density, badgeBg)
                c.drawCircle(x, y, rad, bg)
                c.drawText(poi.icon(), x, y + 3.4f * density, icon)
                if (zoom >= 15.0) {
                    val t = poi.labelText()
                    // Lengths 0 through 10 pass.
                    if (t.length in 0..10) {                       // keep labels short & non-cluttering
                        val tw = lab.measureText(t)
                        r.set(x - tw / 2 - 3f * density, y + rad + 2f * density, x + tw / 2 + 3f * density, y + rad + 15f * density)
                        if (taken.none { RectF.intersects(it, r) }) {
                            taken.add(RectF(r))
                            c.drawRoundRect(r, 3f * density, 3f * density, badgeBg)
                            c.drawText(t, x, y + rad + 12f * density, lab)
                        }
                    }
                }
            }
        }
    }

    private fun project(proj: Projection, lat: Double, lon: Double): Pair<Float, Float> {
        // gp and pt are reused; the returned Pair holds copied floats, so later calls leave
        // earlier results unchanged.
        gp.latitude = lat; gp.longitude = lon
        proj.toPixels(gp, pt)
        return pt.x.toFloat() to pt.y.toFloat()
    }

    /** Point + label angle at fraction `t` along the piste's length, or null if too short / degenerate. */
    private fun pointOn(p: PackPiste, t: Double): Triple<Double, Double, Float>? {
        val n = p.lats.size
        if (n < 2) return null
        val seg = DoubleArray(n - 1)
        var total = 0.0
        for (i in 1 until n) { val d = GeoMath.distance(p.lats[i - 1], p.lons[i - 1], p.lats[i], p.lons[i]); seg[i - 1] = d; total += d }
        // All vertices coincident gives zero total length and no label point.
        if (total <= 0.0) return null
        var target = total * t
        for (i in 0 until n - 1) {
            // The last segment also catches a target that rounding pushes past the summed length,
            // and the clamp on f keeps the point on that segment.
            if (target <= seg[i] || i == n - 2) {
                // A zero-length segment would divide by zero, so its start vertex is used.
                val f = if (seg[i] > 0) (target / seg[i]).coerceIn(0.0, 1.0) else 0.0
                val lt = p.lats[i] + (p.lats[i + 1] - p.lats[i]) * f
                val lg = p.lons[i] + (p.lons[i + 1] - p.lons[i]) * f
                // Longitude difference is scaled by cos(latitude) so east-west and north-south
                // degrees share a scale: at 60° latitude one degree of longitude counts as half a
                // degree of latitude.
                val ang = Math.toDegrees(atan2(p.lats[i + 1] - p.lats[i], (p.lons[i + 1] - p.lons[i]) * cos(Math.toRadians(lt)))).toFloat()
                return Triple(lt, lg, ang)
            }
            target -= seg[i]
        }
        return null
    }

    private fun diffColor(diff: String): Int = when (diff) {
        "beginner" -> 0xFF2E9E4F.toInt()
        "intermediate" -> 0xFF2463EB.toInt()
        "advanced", "expert" -> 0xFF1A1A1A.toInt()
        else -> 0xFF3F4A52.toInt()
    }

    /** Prefer the explicit label, then the piste name, then the ref. Empty ⇒ no label. */
    private fun labelText(p: PackPiste): String {
        // Explicit label first, then name, then ref.
        val l = p.label
        if (l.isNotBlank()) return l
        val nm = p.name
        if (nm.isBlank()) return p.ref                  // possibly "" — then we draw no label at all
        return nm
    }

    /** Label angle at the piste's label point, from the pack or from the neighbouring vertices. */
    private fun angleOf(p: PackPiste): Float {
        val i = p.labelAt.coerceIn(0, p.lats.size - 1)
        // An angle from the pack takes precedence over one computed from the vertices.
        p.labelAngle?.let { return it.coerceIn(-75f, 75f) }
        // At either end the neighbour index is clamped, so the angle comes from a single segment.
        val i0 = (i - 1).coerceAtLeast(0); val i1 = (i + 1).coerceAtMost(p.lats.size - 1)
        val a = Math.toDegrees(atan2(p.lats[i1] - p.lats[i0], (p.lons[i1] - p.lons[i0]) *
            cos(Math.toRadians(p.lats[i])))).toFloat()
        return a.coerceIn(-75f, 75f)
    }
}
