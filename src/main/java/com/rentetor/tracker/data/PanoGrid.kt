package com.rentetor.tracker.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a lat/lon inside the pano bbox onto texture coordinates. The grid is a coarse n×n lat/lon
 * lattice carrying the texture (x, y) and a 0/1 visibility flag per vertex, bilinearly interpolated
 * here.
 */
class PanoGrid(
    val south: Double, val west: Double, val north: Double, val east: Double,
    val n: Int, val w: Int, val h: Int,
    private val xs: DoubleArray, private val ys: DoubleArray, private val vis: ByteArray,
) {
    /** Lat/lon of vertex [i] in the row-major n×n lattice (row 0 = north). */
    val lats = DoubleArray(n * n)
    val lons = DoubleArray(n * n)

    init {
        val dn = (n - 1).toDouble().coerceAtLeast(1.0)
        for (i in 0 until n) {
            val lat = north - (north - south) * i / dn
            for (j in 0 until n) {
                lats[i * n + j] = lat
                lons[i * n + j] = west + (east - west) * j / dn
            }
        }
    }

    fun contains(lat: Double, lon: Double): Boolean =
        lat <= north && lat >= south && lon <= east && lon >= west

    /** Fractional grid coords (gi rows toward south, gj cols toward east) for a lat/lon. */
    private fun gridPos(lat: Double, lon: Double): DoubleArray {
        val dn = (n - 1).toDouble().coerceAtLeast(1.0)
        // The tiny floor avoids division by zero on a zero-width bbox.
        val gj = (lon - west) / (east - west).coerceAtLeast(1e-9) * dn
        val gi = (north - lat) / (north - south).coerceAtLeast(1e-9) * dn
        return doubleArrayOf(gi, gj)
    }

    /** Bilinear interpolation of a row-major n×n array at fractional (gi, gj). */
    private fun interp(arr: DoubleArray, gi: Double, gj: Double): Double {
        val ci = gi.coerceIn(0.0, (n - 1).toDouble())
        val cj = gj.coerceIn(0.0, (n - 1).toDouble())
        // Capping at n-2 keeps i0+1 inside the lattice. With n=5 on the south edge, gi=4.0 gives
        // i0=3 and fi=1.0, so the last row is used alone.
        val i0 = ci.toInt().coerceAtMost(n - 2).coerceAtLeast(0)
        val j0 = cj.toInt().coerceAtMost(n - 2).coerceAtLeast(0)
        val fi = ci - i0
        val fj = cj - j0
        return arr[i0 * n + j0] * (1 - fi) * (1 - fj) + arr[i0 * n + j0 + 1] * (1 - fi) * fj +
            arr[(i0 + 1) * n + j0] * fi * (1 - fj) + arr[(i0 + 1) * n + j0 + 1] * fi * fj
    }

    /** Is [lat]/[lon] on the visible portion of the grid? */
    fun visible(lat: Double, lon: Double): Boolean {
        if (!contains(lat, lon)) return false
        val (gi, gj) = gridPos(lat, lon)
        val ci = gi.coerceIn(0.0, (n - 1).toDouble())
        val cj = gj.coerceIn(0.0, (n - 1).toDouble())
        val i0 = ci.toInt().coerceAtMost(n - 2).coerceAtLeast(0)
        val j0 = cj.toInt().coerceAtMost(n - 2).coerceAtLeast(0)
        val fi = ci - i0
        val fj = cj - j0
        val v = vis[i0 * n + j0] * (1 - fi) * (1 - fj) + vis[i0 * n + j0 + 1] * (1 - fi) * fj +
            vis[(i0 + 1) * n + j0] * fi * (1 - fj) + vis[(i0 + 1) * n + j0 + 1] * fi * fj
        // Corners are 0 or 1, so this holds when visible corners carry at least half the bilinear
        // weight.
        return v >= 0.5
    }

    /** Texture position for a lat/lon, or null if outside bbox or not defined there. */
    fun project(lat: Double, lon: Double): FloatArray? {
        if (!contains(lat, lon)) return null
        val (gi, gj) = gridPos(lat, lon)
        val u = interp(xs, gi, gj)
        val v = interp(ys, gi, gj)
        // optDouble stores NaN for missing or non-numeric entries. A NaN corner makes the blend
        // NaN even at zero weight, so such cells project to null.
        if (u.isNaN() || v.isNaN()) return null
        return floatArrayOf(u.toFloat(), v.toFloat())
    }

    val bbox: DoubleArray get() = doubleArrayOf(south, west, north, east)

    /**
     * Lat/lon of the visible lattice vertex nearest to the texture position [px]/[py]. Only visible
     * vertices are candidates. Returns null when no vertex is visible.
     */
    fun unproject(px: Float, py: Float): DoubleArray? {
        var best = -1
        var bd = Double.MAX_VALUE
        for (i in vis.indices) {
            if (vis[i].toInt() == 0) continue
            val dx = xs[i] - px
            val dy = ys[i] - py
            val d = dx * dx + dy * dy
            // Strict comparison keeps the first vertex on ties.
            if (d < bd) { bd = d; best = i }
        }
        if (best < 0) return null
        return doubleArrayOf(lats[best], lons[best])
    }

    companion object {
        /**
         * Unreadable files and malformed JSON give null. The inner returns also exit parse with
         * null.
         */
        fun parse(file: File): PanoGrid? = runCatching {
            val o = JSONObject(file.readText())
            // Entries are read as south, west, north, east. A missing one becomes NaN, and
            // contains() then rejects every point.
            val b = o.optJSONArray("bbox") ?: return null
            val n = o.optInt("n", 0)
            if (n <= 1) return null
            val w = o.optInt("w"); val h = o.optInt("h")
            val xs = o.optJSONArray("x") ?: return null
            val ys = o.optJSONArray("y") ?: return null
            val vis = o.optJSONArray("vis") ?: return null
            val m = n * n
            // Longer arrays are accepted, and entries past n*n are ignored.
            if (xs.length() < m || ys.length() < m || vis.length() < m) return null
            val xd = DoubleArray(m); val yd = DoubleArray(m); val vd = ByteArray(m)
            for (i in 0 until m) {
                xd[i] = xs.optDouble(i)
                yd[i] = ys.optDouble(i)
                // Any nonzero flag is stored as 1, keeping the visible() blend within 0..1.
                vd[i] = if (vis.optInt(i) != 0) 1 else 0
            }
            PanoGrid(
                south = b.optDouble(0), west = b.optDouble(1), north = b.optDouble(2), east = b.optDouble(3),
                n = n, w = w, h = h, xs = xd, ys = yd, vis = vd,
            )
        }.getOrNull()
    }
}
