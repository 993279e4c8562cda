/*
 * Turns terrain heights into a square n-by-n ink-wash bitmap. Both render paths sample heights
 * over a frame-relative window and return null when fewer than half the samples have data. They
 * fill the gaps with the mean, smooth the heights with the box blur, then shade each pixel from
 * its gradient under a light from azimuth 315 degrees. The per-pixel ink weight k blends paper
 * toward ink on each channel, and render also adds fbm-driven hatching and a fade toward the
 * bottom.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object InkMountain {
    const val PAPER = 0xFFF4F1EA.toInt()
    const val CINNABAR = 0xFFCC291F.toInt()
    /**
     * The sampling window spans 1.2 frame widths, reaching 0.1 past each edge.
     */
    const val LO = -0.1
    const val HI = 1.1
    private val paper = doubleArrayOf(0.957, 0.945, 0.918)
    private val inkLight = doubleArrayOf(0.46, 0.51, 0.54)
    private val inkDark = doubleArrayOf(0.2, 0.21, 0.23)

    /**
     * Hermite smoothstep: it clamps the position to 0..1, then eases it. With e0 greater than e1
     * the curve falls: smooth(0.52, 0.36, 0.44) gives t = 0.5 and returns 0.5.
     */
    fun smooth(e0: Double, e1: Double, x: Double): Double {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

    private fun hash(i: Int, j: Int): Double {
        var v = i * 374761393 + j * 668265263
        v = (v xor (v ushr 13)) * 1274126177
        return ((v and 0xFFFF)).toDouble() / 65535.0
    }
    private fun noise(x: Double, y: Double): Double {
        val ix = floor(x).toInt(); val iy = floor(y).toInt()
        val fx = x - floor(x); val fy = y - floor(y)
        val ux = fx * fx * (3 - 2 * fx); val uy = fy * fy * (3 - 2 * fy)
        val a = hash(ix, iy); val b = hash(ix + 1, iy)
        val c = hash(ix, iy + 1); val d = hash(ix + 1, iy + 1)
        return (a * (1 - ux) + b * ux) * (1 - uy) + (c * (1 - ux) + d * ux) * uy
    }
    /**
     * Four octaves of smoothly interpolated lattice noise, each at double the frequency and half
     * the amplitude. The amplitudes sum to 0.9375, so dividing by it maps the result back to 0..1.
     */
    fun fbm(x: Double, y: Double): Double {
        var v = 0.0; var a = 0.5; var fx = 1.0; var fy = 1.0
        repeat(4) { v += a * noise(x * fx, y * fy); a *= 0.5; fx *= 2; fy *= 2 }
        return v / 0.9375
    }

    /** 可分离盒式模糊（先行后列），越界处取边缘值 */
    private fun blur(a: DoubleArray, n: Int, r: Int, passes: Int): DoubleArray {
        // With r of zero or less, the input array itself is returned rather than a copy.
        if (r <= 0) return a
        var cur = a.copyOf(); val tmp = DoubleArray(n * n)
        repeat(passes) {
            for (y in 0 until n) { var s = 0.0; val o = y * n
                // Sliding window sum: the window is seeded with indices clamped to the edges, then
                // each step adds the entering sample and drops the leaving one, so a pass costs
                // O(n*n) whatever r is.
                for (x in -r..r) s += cur[o + x.coerceIn(0, n - 1)]
                for (x in 0 until n) { tmp[o + x] = s / (2 * r + 1)
                    s += cur[o + minOf(x + r + 1, n - 1)] - cur[o + maxOf(x - r, 0)] } }
            for (x in 0 until n) { var s = 0.0
                for (y in -r..r) s += tmp[y.coerceIn(0, n - 1) * n + x]
                for (y in 0 until n) { cur[y * n + x] = s / (2 * r + 1)
                    s += tmp[minOf(y + r + 1, n - 1) * n + x] - tmp[maxOf(y - r, 0) * n + x] } }
        }
        return cur
    }

    /** 经典渲染：山体阴影 + 坡度色调 + 渐晕 + 纸面噪点 */
    fun renderClassic(t: Terrain, fr: DiaryFrame, n: Int): Bitmap? {
        val elev = DoubleArray(n * n) { Double.NaN }; var hit = 0
        for (y in 0 until n) for (x in 0 until n) {
            // Pixel x maps linearly from LO at x=0 to HI at x=n-1, so n must be at least 2.
            val (g1, g2) = fr.geo(LO + x * (HI - LO) / (n - 1), LO + y * (HI - LO) / (n - 1))
            val h = t.height(g1, g2) ?: continue; elev[y * n + x] = h; hit++ }
        // Integer half: with n = 256, at least 32768 cells need a height, or the result is null.
        if (hit < n * n / 2) return null
        val fill = elev.filter { !it.isNaN() }.average()
        for (i in elev.indices) if (elev[i].isNaN()) elev[i] = fill
        val metersPerCell = fr.meters * (HI - LO) / (n - 1)
        // The radius is (t.n - t.s) * 111_320 / t.size expressed in canvas cells, floored at 1,
        // times 0.6, truncated, plus one, so it is never below 1.
        val rSm = ((maxOf(1.0, (t.n - t.s) * 111_320 / t.size / metersPerCell)) * 0.6).toInt() + 1
        val e = blur(elev, n, rSm, 2)
        val el = Math.toRadians(40.0); val az = Math.toRadians(315.0)
        val lx = sin(az) * cos(el); val ly = cos(az) * cos(el); val lz = sin(el)
        val ink = doubleArrayOf(0.16, 0.16, 0.17)
        val px = IntArray(n * n)
        for (y in 0 until n) for (x in 0 until n) {
            val xl = maxOf(x - 1, 0); val xr = minOf(x + 1, n - 1)
            val yu = maxOf(y - 1, 0); val yd = minOf(y + 1, n - 1)
            var dx = (e[y * n + xr] - e[y * n + xl]) / ((xr - xl) * metersPerCell)
            var dy = (e[yu * n + x] - e[yd * n + x]) / ((yd - yu) * metersPerCell)
            dx *= 1.6; dy *= 1.6
            val shade = maxOf(0.0, (-dx * lx - dy * ly + lz) / sqrt(dx * dx + dy * dy + 1.0))
            val relief = minOf(1.0, sqrt(dx * dx + dy * dy) / 1.4)
            // Flat ground gives shade = lz ≈ 0.64, so light = 0.36^1.5 ≈ 0.21 and core ≈ 0.22
            // before vignette and grain.
            val light = maxOf(0.0, 1.0 - shade).pow(1.5)
            val core = 1.05 * light + 0.22 * relief
            val dx0 = x / (n - 1.0) - 0.5; val dy0 = y / (n - 1.0) - 0.5
            // Full strength within 0.38 of the centre, falling linearly to zero at 0.52, which
            // blanks the corners.
            val vig = ((0.52 - sqrt(dx0 * dx0 + dy0 * dy0)) / 0.14).coerceIn(0.0, 1.0)
            val grain = ((x * 374761393 + y * 668265263) and 0xFFFF) * 0.12 / 65535.0 + 0.94
            val k = (core * vig * grain).coerceIn(0.0, 1.0)
            fun ch(i: Int) = ((paper[i] + (ink[i] - paper[i]) * k) * 255).toInt()
            px[y * n + x] = (0xFF shl 24) or (ch(0) shl 16) or (ch(1) shl 8) or ch(2)
        }
        return Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888)
    }

    fun render(t: Terrain, fr: DiaryFrame, n: Int): Bitmap? {
        val elev = DoubleArray(n * n) { Double.NaN }
        var hit = 0
        for (y in 0 until n) for (x in 0 until n) {
            val (g1, g2) = fr.geo(LO + x * (HI - LO) / (n - 1), LO + y * (HI - LO) / (n - 1))
            val h = t.height(g1, g2) ?: continue; elev[y * n + x] = h; hit++
        }
        if (hit < n * n / 2) return null
        val fill = elev.filter { !it.isNaN() }.average()
        for (i in elev.indices) if (elev[i].isNaN()) elev[i] = fill
        val metersPerCell = fr.meters * (HI - LO) / (n - 1)
        val cellDegLat = t.n - t.s
        val cellPxAtData = cellDegLat * 111_320 / t.size
        val cellPxAtCanvas = maxOf(1.0, cellPxAtData / metersPerCell)
        val rSm = (cellPxAtCanvas * 0.6).toInt() + 1
        val e = blur(elev, n, rSm, 2)
        // A much wider blur of e. The detail value below measures how far this broad average sits
        // above the local surface, so it is positive in hollows.
        val eDetail = blur(e, n, (cellPxAtCanvas * 4).toInt() + 4, 2)
        val sorted = e.sorted()
        // A robust elevation range from the 5th and 98th percentiles. Because rng is at least lo +
        // 1, the detail divisor rng - lo is at least 1.
        val lo = sorted[((sorted.size - 1) * 0.05).toInt()]; val hi = sorted[((sorted.size - 1) * 0.98).toInt()]
        val rng = kotlin.math.max(hi, lo + 1.0)
        val lightEl = Math.toRadians(35.0); val lightAz = Math.toRadians(315.0)
        val lx = sin(lightAz) * cos(lightEl); val ly = cos(lightAz) * cos(lightEl); val lz = sin(lightEl)
        val px = IntArray(n * n)
        for (y in 0 until n) for (x in 0 until n) {
            val i = y * n + x
            val xl = maxOf(x - 1, 0); val xr = minOf(x + 1, n - 1)
            val yu = maxOf(y - 1, 0); val yd = minOf(y + 1, n - 1)
            var dx = (e[y * n + xr] - e[y * n + xl]) / ((xr - xl) * metersPerCell)
            var dy = (e[yu * n + x] - e[yd * n + x]) / ((yd - yu) * metersPerCell)
            dx *= 1.5; dy *= 1.5
            val shade = maxOf(0.0, (-dx * lx - dy * ly + lz) / sqrt(dx * dx + dy * dy + 1.0))
            val slope = minOf(1.0, sqrt(dx * dx + dy * dy) / 1.2)
            val alt = y.toDouble() / n
            val dark = maxOf(0.0, 1.0 - shade)
            val bodyMask = smooth(0.25, 1.0, dark)
            val body = 0.62 * bodyMask
            val detail = (eDetail[i] - e[i]) / (rng - lo)
            val hatchReveal = smooth(0.004, 0.03, detail)
            val hatchTone = smooth(0.52, 0.72, fbm(x.toDouble() / n * 110 + 3, alt * 110 + 7))
            // Hatching needs slope, shadow, revealed detail and the fbm mask together, and it
            // reaches at most 0.5.
            val hatch = slope * (hatchTone * 0.5 * hatchReveal) * smooth(0.2, 0.7, dark)
            var k = body + hatch
            val dx0 = x / (n - 1.0) - 0.5; val dy0 = y / (n - 1.0) - 0.5
            val vil = smooth(0.52, 0.36, sqrt(dx0 * dx0 + dy0 * dy0))
            // The vignette is full within radius 0.36 and gone by 0.52. The alt factor is full
            // above 72% of the height and fades toward zero at the bottom edge.
            k *= vil * smooth(1.0, 0.72, alt)
            k = k.coerceIn(0.0, 0.85)
            fun ch(c: Int) = ((paper[c] + (inkDark[c] - paper[c]) * k) * 255).toInt()
            px[i] = (0xFF shl 24) or (ch(0) shl 16) or (ch(1) shl 8) or ch(2)
        }
        return Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888)
    }
}
