package com.rentetor.tracker.geo

import kotlin.math.abs

/**
 * Small dense linear-algebra helpers. Everything is Gaussian elimination with partial pivoting.
 */
object LinearAlgebra {

    /** Solve the square system A·x = b. Returns null if A is zero or (nearly) singular. */
    fun solve(a: Array<DoubleArray>, b: Array<DoubleArray>): Array<DoubleArray>? {
        val n = a.size
        // Working copies leave the caller's a and b untouched. b may have several columns, and all
        // of them are solved at once.
        val m = Array(n) { a[it].copyOf() }
        val r = Array(n) { b[it].copyOf() }

        // Pivot tolerance is relative to the largest entry. The negated test also rejects a NaN
        // scale.
        val scale = m.maxOf { row -> row.maxOf { abs(it) } }
        if (!(scale > 0.0)) return null

        for (col in 0 until n) {
            // Partial pivot.
            var pivot = col
            for (row in col + 1 until n) if (abs(m[row][col]) > abs(m[pivot][col])) pivot = row
            // A pivot below 1e-12·scale is treated as singular.
            if (abs(m[pivot][col]) < 1e-12 * scale) return null
            if (pivot != col) {
                // Rows of the matrix and the right-hand side swap together so the equations stay
                // paired.
                val tm = m[pivot]; m[pivot] = m[col]; m[col] = tm
                val tr = r[pivot]; r[pivot] = r[col]; r[col] = tr
            }
            for (row in col + 1 until n) {
                val factor = m[row][col] / m[col][col]
                if (factor == 0.0) continue
                for (k in col until n) m[row][k] -= factor * m[col][k]
                for (k in r[row].indices) r[row][k] -= factor * r[col][k]
            }
        }

        val x = Array(n) { DoubleArray(r[0].size) }
        for (row in n - 1 downTo 0) {
            for (k in r[0].indices) {
                var sum = r[row][k]
                for (j in row + 1 until n) sum -= m[row][j] * x[j][k]
                x[row][k] = sum / m[row][row]
            }
        }
        return x
    }

    /** Least squares: solve min‖A·x − b‖² via the normal equations. `a` is rows × k, `b` length rows. */
    fun leastSquares(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val k = a[0].size
        val rows = a.size
        // An underdetermined system has no unique solution.
        if (rows < k) return null
        // Forming AᵀA squares the condition number, so inputs should be well scaled, which
        // Normalizer provides.
        val ata = Array(k) { DoubleArray(k) }
        val atb = Array(k) { DoubleArray(1) }
        for (r in 0 until rows) {
            val row = a[r]
            for (i in 0 until k) {
                atb[i][0] += row[i] * b[r]
                for (j in 0 until k) ata[i][j] += row[i] * row[j]
            }
        }
        val sol = solve(ata, atb) ?: return null
        return DoubleArray(k) { sol[it][0] }
    }
}
