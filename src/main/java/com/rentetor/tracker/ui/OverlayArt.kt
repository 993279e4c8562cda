package com.rentetor.tracker.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.Lang
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Renders the trail card as an Android [Bitmap], used by the replay overlay
 * and the share card. Pure Android graphics — no GL/context-dependent resources.
 */
object OverlayArt {

    /** Card height / width: the square art area plus the title band (taller with stats). */
    fun aspect(showStats: Boolean): Float = 1f + band(showStats)

    /**
     * For w = 1000 the card is 1210 px tall with stats and 1140 without.
     */
    private fun band(showStats: Boolean) = if (showStats) 0.21f else 0.14f

    /** Opaque ARGB int; the color's own alpha is ignored. */
    private fun Color.argb(): Int {
        val r = (red * 255).roundToInt()
        val g = (green * 255).roundToInt()
        val b = (blue * 255).roundToInt()
        // Channels are expected in 0..1. Anything outside that range would spill into a
        // neighbouring byte.
        return 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
    }

    /** Normalized slope coordinate (padded range [minX]..[maxX]) → pixel inside the art area. */
    private fun renderX(R: Float, minX: Double, maxX: Double, BW: Float, x: Float) =
        (R + ((x - minX) / (maxX - minX)) * BW).toFloat()

    /**
     * Y is not flipped, so a larger y lands lower on the bitmap. Both mappers need max greater
     * than min, or the division yields a non-finite pixel.
     */
    private fun renderY(R: Float, minY: Double, maxY: Double, BW: Float, y: Float) =
        (R + ((y - minY) / (maxY - minY)) * BW).toFloat()

    /**
     * Full card: dark backing, piste underlay, route, S/F, and title
     * + optional stats. [upTo]/[dotT] add the replay-overlay's in-trip
     * layers (driven trail + position dot); omitted (null) they render the
     * plain "my trail" card the share flow uses.
     */
    fun render(
        d: DiaryData,
        tr: OverlayTrack,
        w: Int,
        showStats: Boolean,
        backing: Float,
        upTo: Long? = null, // driven-trail cutoff, on the same clock as the track points
        dotT: Long? = null, // position dot time; snaps to the nearest point
    ): Bitmap {
        val h = (w * aspect(showStats)).roundToInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // dark rounded backing
        if (backing > 0f) {
            val r = w * 0.07f
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Alpha is set after color because assigning color replaces the alpha too. Backing
                // 0.5 gives alpha 127 over the opaque base color.
                color = 0xFF0B1A2E.toInt(); alpha = (255 * backing).toInt()
            }
            canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), r, r, p)
        }

        // art area
        val R = w * 0.06f
        val cw = w - 2 * R
        // Padding the range to -0.06..1.06 keeps a normalized point at 0 or 1 off the art edge.
        // With cw = 880, x = 0 maps to R + 47 and x = 1 to R + 833.
        val rendX = { x: Float -> renderX(R, -0.06, 1.06, cw, x) }
        val rendY = { y: Float -> renderY(R, -0.06, 1.06, cw, y) }

        // clip the slopes to the art area
        canvas.save()
        val half = R * 0.5f
        // The clip reaches half of R past the art area, so round caps and the dot near the edge
        // are not cut. The restore below lifts it before the band is drawn.
        canvas.clipRect(half, half, w - half, R + cw + half)
        // underlay: slopes (lifts dashed, runs solid)
        val pg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        for ((lift, poly) in d.pistes) {
            val p = Path()
            poly.forEachIndexed { i, pt ->
                if (i == 0) p.moveTo(rendX(pt.x), rendY(pt.y)) else p.lineTo(rendX(pt.x), rendY(pt.y))
            }
            pg.color = if (lift) 0x55FFFFFF else 0x48FFFFFF
            pg.strokeWidth = w * (if (lift) 0.003f else 0.004f)
            pg.pathEffect = if (lift) DashPathEffect(floatArrayOf(w * 0.01f, w * 0.012f), 0f) else null
            canvas.drawPath(p, pg)
        }

        // trail
        val cv = tr.pts
        // Faint full path underlay first, so the part not yet reached still shows.
        if (upTo != null) {
            // The faint full path is drawn before the driven segments, so they paint over it.
            pg.pathEffect = null; pg.color = 0x38FFFFFF; pg.strokeWidth = w * 0.008f
            for (i in 1 until cv.size) {
                canvas.drawLine(rendX(cv[i - 1].x), rendY(cv[i - 1].y), rendX(cv[i].x), rendY(cv[i].y), pg)
            }
        }
        val lg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = w * 0.013f
        }
        // gap dash
        val gpg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = w * 0.005f; color = 0xCCFFFFFF.toInt()
            pathEffect = DashPathEffect(floatArrayOf(w * 0.012f, w * 0.012f), 0f)
        }
        for (i in 1 until cv.size) {
            val a = cv[i - 1]; val b = cv[i]
            // This relies on points ascending in t. The first point past the cutoff ends the loop,
            // so no later segment is drawn.
            if (upTo != null && b.t > upTo) break // grow the driven route as playback advances
            // Segments whose endpoints are more than 120000 apart on the track clock are left
            // undrawn. This applies to runs and gaps alike.
            if (b.t - a.t <= 120000L) {
                if (b.run) {
                    // Each segment takes the mean speed of its two ends, placed against the
                    // track's lo..hi range.
                    lg.color = SpeedPalette.color((a.v + b.v) / 2f, tr.lo, tr.hi).argb()
                    canvas.drawLine(rendX(a.x), rendY(a.y), rendX(b.x), rendY(b.y), lg)
                } else {
                    canvas.drawLine(rendX(a.x), rendY(a.y), rendX(b.x), rendY(b.y), gpg)
                }
            }
        }

        // start / finish markers
        val pen = w * 0.028f
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = pen * 1.1f; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val accentRed = 0xFFCC291F.toInt()
        val en = Lang.en
        d.startPt?.let {
            val sx = rendX(it.x); val sy = rendY(it.y)
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
            canvas.drawCircle(sx, sy, pen, fill)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = pen * 0.2f; color = accentRed
            }
            canvas.drawCircle(sx, sy, pen, ring)
            tp.color = accentRed
            // ascent is negative. Subtracting half of ascent plus descent centers the glyph box on
            // the marker instead of sitting it on the baseline.
            canvas.drawText(if (en) "S" else "起", sx, sy - (tp.ascent() + tp.descent()) / 2, tp)
        }
        // finish marker only once playback reaches the track's end (or with no
        // cutoff); never while the trail is empty.
        if (upTo == null || (cv.isNotEmpty() && upTo >= tr.t1)) {
            d.endPt?.let {
                val ex = rendX(it.x); val ey = rendY(it.y)
                val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentRed }
                canvas.drawCircle(ex, ey, pen, fill)
                tp.color = 0xFFFFFFFF.toInt()
                canvas.drawText(if (en) "F" else "终", ex, ey - (tp.ascent() + tp.descent()) / 2, tp)
            }
        }

        // position dot on the track point nearest [dotT]
        if (dotT != null && cv.isNotEmpty()) {
            // This cannot be null because cv is non-empty. On a tie, the earlier point wins.
            val fix = cv.minByOrNull { abs(it.t - dotT) }!!
            val discR = w * 0.024f
            val dotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD60A.toInt() }
            canvas.drawCircle(rendX(fix.x), rendY(fix.y), discR, dotFill)
            val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = w * 0.007f; color = 0xFFFFFFFF.toInt()
            }
            canvas.drawCircle(rendX(fix.x), rendY(fix.y), discR, halo)
        }

        canvas.restore()

        // title + stats in the band below the art
        val bandY = R + cw
        // seal at the left of the band
        val bandH = h - bandY
        val sealH = bandH * 0.78f
        val sealW = sealH / 1.6f
        val relief = true
        // The floors of 8 by 12 keep a valid seal bitmap when the card is very narrow.
        val seal = SealStamp.bitmap(sealW.roundToInt().coerceAtLeast(8), sealH.roundToInt().coerceAtLeast(12), relief)
        val sx = R; val sy = bandY + (bandH - sealH) / 2f - (sealH * 0.06f)
        // The seal bitmap is stretched 16% larger into dst, with filtering.
        val dst = RectF(sx, sy, sx + sealW * 1.16f, sy + sealH * 1.16f)
        canvas.drawBitmap(seal, null, dst, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        val textX = sx + sealW * 1.16f + w * 0.03f
        val maxW = w - textX - R * 0.6f // right margin mirrors the left R
        val tt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = w * 0.042f; color = 0xD9FFFFFF.toInt()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setShadowLayer(w * 0.008f, 0f, 0f, 0xAA000000.toInt())
        }
        val title = L("雪迹传说 · Snowprint Legend", "Snowprint Legend · 雪迹传说")
        // shrink the title until it fits beside the seal
        while (tt.measureText(title) > maxW && tt.textSize > 6f) tt.textSize -= 1f
        if (showStats) {
            val st = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = w * 0.056f; color = 0xFFFFFFFF.toInt(); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setShadowLayer(w * 0.01f, 0f, 0f, 0xAA000000.toInt())
            }
            val s =
                L(
                    "${d.runs} 趟 · ${d.vertical.toInt()} 米落差 · 最高 ${d.vmaxKmh.toInt()}",
                    "${d.runs} runs · ${d.vertical.toInt()} m vert · top ${d.vmaxKmh.toInt()} km/h",
                )
            while (st.measureText(s) > maxW && st.textSize > 8f) st.textSize -= 1f
            canvas.drawText(s, textX, bandY + bandH * 0.42f, st)
            // In stats mode the title baseline sits at the seal's unscaled bottom.
            canvas.drawText(title, textX, bandY + sealH, tt)
        } else {
            canvas.drawText(title, textX, bandY + bandH * 0.5f - (tt.ascent() + tt.descent()) / 2, tt)
        }
        return bmp
    }
}
