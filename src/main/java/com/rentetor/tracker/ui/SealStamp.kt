/*
 * Paints a square seal into a fresh ARGB bitmap in one pass. It draws a filled outline with noisy
 * edges, then an inset rounded ring, then four glyphs in a two-by-two grid, then scattered specks.
 * The canvas is tilted and shifted before any drawing, so every later coordinate is in plain w by
 * h stamp space inside a padded bitmap.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

/**
 * Renders the stamp to a Bitmap.
 * modern=true prints 雪迹传说 horizontally; false is the
 * classic vertical column.
 */
object SealStamp {

    fun bitmap(w: Int, h: Int, modern: Boolean = false): Bitmap {
        val cfg = Bitmap.Config.ARGB_8888
        // Padding is 8% of the larger side, so w = h = 200 gives pad 16 and a 232 by 232 bitmap,
        // which leaves room for the tilted, wobbly edge.
        val pad = (maxOf(w, h) * 0.08f).toInt()
        val fullW = w + pad * 2
        val fullH = h + pad * 2
        val out = Bitmap.createBitmap(fullW, fullH, cfg)
        val c = Canvas(out)
        // The rotation is about the bitmap centre and comes before the translate, so the whole
        // stamp tilts as one piece.
        c.rotate(-2.5f, fullW / 2f, fullH / 2f)
        c.translate(pad.toFloat(), pad.toFloat())
        val W = w.toFloat(); val H = h.toFloat()

        val blob = Path()
        val steps = 120
        val n = 30
        // wobbly square outline, one side per 30 points
        for (i in 0 until steps) {
            // With 120 steps and 30 per side, the sides run top left to right, right side
            // downward, bottom right to left, then left side upward, and wob pushes each point
            // across its side.
            val side = i / n
            val f = (i % n).toFloat() / n
            // The fbm value is centred on 0.5 and scaled by 5% of W.
            val wob = ((InkMountain.fbm(i * 0.41, 2.7) - 0.5) * W * 0.05).toFloat()
            val (x, y) = when (side) {
                0 -> f * W to wob
                1 -> wob + W to f * H
                2 -> W - f * W to H + wob
                else -> wob to H - f * H
            }
            if (i == 0) blob.moveTo(x, y) else blob.lineTo(x, y)
        }
        blob.close()
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF2C22921.toInt() }
        c.drawPath(blob, p)

        val inset = W * 0.09f
        val round = W * 0.04f
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = W * 0.025f
            color = 0xFFF4F1EA.toInt()
        }
        c.drawRoundRect(inset, inset, W - inset, H - inset, round, round, ring)

        val chars = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF4F1EA.toInt()
            textSize = W * 0.34f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val gap = inset * 1.5f
        // A cell is half of what is left after three insets. With W = 200: inset 18, gap 27, cell
        // 73, so the column centres fall at 63.5 and 136.5.
        val cell = (W - inset * 3) / 2f to (H - inset * 3) / 2f
        // horizontal: 雪 top-left, 迹 top-right, 传 bottom-left, 说 bottom-right
        val glyphs = if (modern)
            // The modern list follows reading order. The classic list puts the first two glyphs
            // down the right column (col 1), then the other two down the left column.
            listOf(Triple("雪", 0, 0), Triple("迹", 1, 0), Triple("传", 0, 1), Triple("说", 1, 1))
        else
            listOf(Triple("雪", 1, 0), Triple("迹", 1, 1), Triple("传", 0, 0), Triple("说", 0, 1))
        for ((glyph, col, row) in glyphs) {
            c.save()
            val cx = gap + (col + 0.5f) * cell.first
            val cy = gap + (row + 0.5f) * cell.second
            c.translate(cx, cy)
            // The glyph is stretched 25% taller around its cell centre. The save and restore keep
            // this scale and the translate from piling up across glyphs.
            c.scale(1f, 1.25f)
            // Moves the baseline so the midpoint between ascent and descent lands on the cell
            // centre.
            val y = -(chars.ascent() + chars.descent()) / 2f
            c.drawText(glyph, 0f, y, chars)
            c.restore()
        }

        // worn specks across the stamp
        val fleck = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCF4F1EA.toInt() }
        val rows = 90
        for (i in 0 until rows) {
            // The noise is scaled by 1.5 and shifted back by a quarter of the size. Specks whose
            // centre falls on or past an edge are skipped below, so fewer than 90 may be drawn.
            val fx = (InkMountain.fbm(i * 1.7, 9.2) * W * 1.5 - W * 0.25).toFloat()
            val fy = (InkMountain.fbm(4.4, i * 1.3) * H * 1.5 - H * 0.25).toFloat()
            val r = (W * (0.006 + InkMountain.fbm(i * 1.0, i * 0.5) * 0.016)).toFloat()
            if (fx <= 0 || fy <= 0 || fx >= W || fy >= H) continue
            // Each speck is an oval whose height is 70% of its width.
            c.drawOval(fx - r, fy - r * 0.7f, fx + r, fy + r * 0.7f, fleck)
        }
        return out
    }
}
