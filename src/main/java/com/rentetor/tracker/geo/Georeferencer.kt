package com.rentetor.tracker.geo

import kotlin.math.hypot

/**
 * Fits a [GeoToImage] transform from geodetic control points and measures its residuals.
 *
 *  * [GeorefMethod.AFFINE] — ordinary least squares.
 *  * [GeorefMethod.HOMOGRAPHY] — projective DLT.
 *  * [GeorefMethod.TPS] — thin-plate spline with light regularisation.
 *
 * Coordinates are normalised (East/North in metres, image scaled) before fitting,
 * then mapped back by composing an inverse normalisation.
 */
object Georeferencer {

    /**
     * AUTO chooses the most flexible model the point count allows: 6+ points give TPS, 4–5 give
     * HOMOGRAPHY, fewer give AFFINE. An explicit method passes through even if there are too few
     * points.
     */
    fun resolve(method: GeorefMethod, n: Int): GeorefMethod = when (method) {
        GeorefMethod.AUTO -> when {
            n >= 6 -> GeorefMethod.TPS
            n >= 4 -> GeorefMethod.HOMOGRAPHY
            else -> GeorefMethod.AFFINE
        }
        else -> method
    }

    /** Fit and evaluate. Returns null if the method can't be applied to this point set. */
    fun fit(points: List<ControlPoint>, requested: GeorefMethod = GeorefMethod.AUTO): GeorefResult? {
        val method = resolve(requested, points.size)
        // This is where an explicitly requested method with too few points yields null instead of
        // a degraded fit.
        if (points.size < method.minPoints) return null
        val transform = fitTransform(points, method) ?: return null

        // With lambda 1e-6, TPS nearly interpolates its own control points, so in-sample residuals
        // would be close to zero and say nothing about accuracy.
        val residuals = if (method == GeorefMethod.TPS) {
            // TPS residuals are measured leave-one-out.
            leaveOneOut(points, method)
        } else {
            DoubleArray(points.size) { i ->
                val p = points[i]
                val proj = transform.project(p.lat, p.lon)
                // A point the transform refuses to project counts as infinitely wrong.
                // Leave-one-out instead reports NaN when a held-out fit fails.
                if (proj == null) Double.POSITIVE_INFINITY
                else hypot(proj[0] - p.x, proj[1] - p.y)
            }
        }
        return GeorefResult(method, transform, residuals)
    }

    private fun leaveOneOut(points: List<ControlPoint>, method: GeorefMethod): DoubleArray {
        val res = DoubleArray(points.size)
        for (hold in points.indices) {
            val train = points.filterIndexed { i, _ -> i != hold }
            // A training set below the method's minimum falls back to affine, so every held-out
            // point can still get a residual.
            val m = if (train.size >= method.minPoints) method else GeorefMethod.AFFINE
            // Each refit builds its own Normalizer from the training subset.
            val t = if (train.size >= 3) fitTransform(train, m) else null
            val proj = t?.project(points[hold].lat, points[hold].lon)
            res[hold] = if (proj == null) Double.NaN
            else hypot(proj[0] - points[hold].x, proj[1] - points[hold].y)
        }
        return res
    }

    /** Build a raw (unscored) transform. */
    fun fitTransform(points: List<ControlPoint>, method: GeorefMethod): GeoToImage? {
        // Affine needs 3 unknowns per axis, so fewer than 3 points cannot be fitted by any method.
        if (points.size < 3) return null
        val n = Normalizer.of(points)
        val u = DoubleArray(points.size) { n.u(points[it].lon) }
        val v = DoubleArray(points.size) { n.v(points[it].lat) }
        // x and y share one scale cs, so image aspect ratio is kept. For example, image points
        // (0,0) and (200,0) give cx=100 and cs=100, so x becomes -1 and 1.
        val x = DoubleArray(points.size) { (points[it].x - n.cx) / n.cs }
        val y = DoubleArray(points.size) { (points[it].y - n.cy) / n.cs }
        return when (method) {
            // AUTO only reaches here when passed directly, and it is then treated as affine.
            GeorefMethod.AFFINE, GeorefMethod.AUTO -> fitAffine(n, u, v, x, y)
            GeorefMethod.HOMOGRAPHY -> fitHomography(n, u, v, x, y)
            GeorefMethod.TPS -> fitTps(n, u, v, x, y)
        }
    }

    // --- affine ---------------------------------------------------------

    private fun fitAffine(
        n: Normalizer, u: DoubleArray, v: DoubleArray, x: DoubleArray, y: DoubleArray,
    ): GeoToImage? {
        val a = Array(u.size) { i -> doubleArrayOf(u[i], v[i], 1.0) }
        val cx = LinearAlgebra.leastSquares(a, x) ?: return null
        val cy = LinearAlgebra.leastSquares(a, y) ?: return null
        return GeoToImage { lat, lon ->
            val uu = n.u(lon); val vv = n.v(lat)
            val nx = cx[0] * uu + cx[1] * vv + cx[2]
            val ny = cy[0] * uu + cy[1] * vv + cy[2]
            n.denorm(nx, ny)
        }
    }

    // --- homography -----------------------------------------------------

    private fun fitHomography(
        n: Normalizer, u: DoubleArray, v: DoubleArray, x: DoubleArray, y: DoubleArray,
    ): GeoToImage? {
        val rows = mutableListOf<DoubleArray>()
        val rhs = mutableListOf<Double>()
        for (i in u.indices) {
            // x * (h6*u + h7*v + 1) = h0*u + h1*v + h2
            rows.add(doubleArrayOf(u[i], v[i], 1.0, 0.0, 0.0, 0.0, -u[i] * x[i], -v[i] * x[i])); rhs.add(x[i])
            // y * (h6*u + h7*v + 1) = h3*u + h4*v + h5
            rows.add(doubleArrayOf(0.0, 0.0, 0.0, u[i], v[i], 1.0, -u[i] * y[i], -v[i] * y[i])); rhs.add(y[i])
        }
        val h = LinearAlgebra.leastSquares(rows.toTypedArray(), rhs.toDoubleArray()) ?: return null
        // Sum the projective denominator over the data; queries whose denominator has the
        // opposite sign (or is near zero) are rejected.
        var sign = 0.0
        for (i in u.indices) {
            val w = h[6] * u[i] + h[7] * v[i] + 1.0
            sign += w
        }
        val expectedSign = sign
        return GeoToImage { lat, lon ->
            val uu = n.u(lon); val vv = n.v(lat)
            val w = h[6] * uu + h[7] * vv + 1.0
            // The test is on the product with the sum. With a sum of 4, a w of 1e-10 gives 4e-10
            // and is rejected.
            if (expectedSign * w <= 1e-9) null
            else {
                val nx = (h[0] * uu + h[1] * vv + h[2]) / w
                val ny = (h[3] * uu + h[4] * vv + h[5]) / w
                n.denorm(nx, ny)
            }
        }
    }

    // --- thin-plate spline ---------------------------------------------

    private fun fitTps(
        n: Normalizer, u: DoubleArray, v: DoubleArray, x: DoubleArray, y: DoubleArray,
        lambda: Double = 1e-6,
    ): GeoToImage? {
        val m = u.size
        val size = m + 3
        val L = Array(size) { DoubleArray(size) }
        for (i in 0 until m) {
            for (j in 0 until m) {
                val r = hypot(u[i] - u[j], v[i] - v[j])
                // The diagonal holds lambda instead of kernel(0)=0, which regularises the fit so
                // it no longer passes exactly through each point.
                L[i][j] = if (i == j) lambda else kernel(r)
            }
            L[i][m] = 1.0; L[i][m + 1] = u[i]; L[i][m + 2] = v[i]
            L[m][i] = 1.0; L[m + 1][i] = u[i]; L[m + 2][i] = v[i]
        }
        // The three zero rows make the kernel weights sum to zero and be orthogonal to u and v,
        // which is the standard TPS side condition.
        val rhs = Array(size) { idx ->
            if (idx < m) doubleArrayOf(x[idx], y[idx]) else doubleArrayOf(0.0, 0.0)
        }
        val sol = LinearAlgebra.solve(L, rhs) ?: return null
        // sol rows 0 until m: kernel weights; rows m..m+2: affine terms (constant, u, v).
        // Column 0 is for x, column 1 for y.
        val uu = DoubleArray(m) { u[it] }
        val vv = DoubleArray(m) { v[it] }
        return GeoToImage { lat, lon ->
            val u1 = n.u(lon); val v1 = n.v(lat)
            var x1 = sol[m][0] + sol[m + 1][0] * u1 + sol[m + 2][0] * v1
            var y1 = sol[m][1] + sol[m + 1][1] * u1 + sol[m + 2][1] * v1
            for (i in 0 until m) {
                val k = kernel(hypot(u1 - uu[i], v1 - vv[i]))
                x1 += sol[i][0] * k
                y1 += sol[i][1] * k
            }
            n.denorm(x1, y1)
        }
    }

    /**
     * r² ln r tends to 0 as r goes to 0. The guard avoids 0 · ln 0, which is NaN.
     */
    private fun kernel(r: Double): Double =
        if (r < 1e-12) 0.0 else r * r * kotlin.math.ln(r)

    // --- normalisation --------------------------------------------------

    /**
     * Shifts lat/lon into local East/North metres and centres and scales image coords,
     * so least-squares operates on well-scaled values. [denorm] inverts the image scaling.
     */
    private class Normalizer(
        val proj: LocalProjection,
        val ge: Double, val gn: Double, val gs: Double, // geo centroid + scale (m)
        val cx: Double, val cy: Double, val cs: Double, // image centroid + scale
    ) {
        fun u(lon: Double) = (proj.east(lon) - ge) / gs
        fun v(lat: Double) = (proj.north(lat) - gn) / gs
        fun denorm(nx: Double, ny: Double) = doubleArrayOf(nx * cs + cx, ny * cs + cy)

        companion object {
            fun of(points: List<ControlPoint>): Normalizer {
                val lat0 = points.map { it.lat }.average()
                val lon0 = points.map { it.lon }.average()
                val proj = LocalProjection(lat0, lon0)
                val es = points.map { proj.east(it.lon) }
                val ns = points.map { proj.north(it.lat) }
                val cx0 = es.average(); val cy0 = ns.average()
                // gs is the mean distance from the centroid in metres. It falls back to 1.0 when
                // all points coincide, which avoids dividing by zero.
                val gs = points.indices.map { hypot(es[it] - cx0, ns[it] - cy0) }.average()
                    .let { if (it > 1e-6) it else 1.0 }
                val ix = points.map { it.x }.average()
                val iy = points.map { it.y }.average()
                val cs = points.map { hypot(it.x - ix, it.y - iy) }.average()
                    .let { if (it > 1e-6) it else 1.0 }
                // The argument order is geo centroid (ge, gn, gs), then image centroid (cx, cy,
                // cs).
                return Normalizer(proj, cx0, cy0, gs, ix, iy, cs)
            }
        }
    }
}
