/*
 * Fits transforms from map-photo pixels to latitude and longitude using control points. cp turns
 * metres east and north into pixels at 2 px per metre, with y negated because it grows downward.
 * The same metres go through the projection to get latitude and longitude. Three points give an
 * affine fit. A homography request with three points gives null. Six points default to TPS, and
 * one displaced point stands out in its leave-one-out residual.
 */
package com.rentetor.tracker.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoreferencerTest {
    // A map photo at 2 px per metre, north up, origin at (45.0, 7.0).
    private val proj = LocalProjection(45.0, 7.0)
    /**
     * noise shifts only x. For example, cp(100.0, 100.0, noise = 8.0) gives pixel (208, -200)
     * against the true (200, -200).
     */
    private fun cp(e: Double, n: Double, noise: Double = 0.0) =
        ControlPoint(2 * e + noise, -2 * n, proj.toLat(n), proj.toLon(e))

    @Test
    fun affineFitPlacesPointsAndReportsResiduals() {
        val pts = listOf(cp(0.0, 0.0), cp(100.0, 0.0), cp(0.0, 100.0))
        val r = Georeferencer.fit(pts)!!
        assertEquals(GeorefMethod.AFFINE, r.method)
        assertEquals(3, r.residuals.size)
        assertTrue(r.rms < 0.5)
        // 50 m east and 50 m north map to x = 100 and y = -100, both within 0.5 px.
        val xy = r.transform.project(proj.toLat(50.0), proj.toLon(50.0))!!
        assertEquals(100.0, xy[0], 0.5)
        assertEquals(-100.0, xy[1], 0.5)
    }

    @Test
    fun requestedMethodNeedsItsPointsAndTpsMeasuresLeaveOneOut() {
        val three = listOf(cp(0.0, 0.0), cp(100.0, 0.0), cp(0.0, 100.0))
        // Three points are too few for a homography, and fit returns null instead of switching to
        // another method.
        assertNull(Georeferencer.fit(three, GeorefMethod.HOMOGRAPHY))
        val six = three + listOf(cp(100.0, 100.0, noise = 8.0), cp(50.0, 20.0), cp(20.0, 70.0))
        // With six points and no method requested, TPS is chosen.
        val r = Georeferencer.fit(six)!!
        assertEquals(GeorefMethod.TPS, r.method)
        // The displaced point cannot be predicted from the others: its residual stands out.
        assertTrue(r.residuals[3] > 4.0)
        assertTrue(r.residuals[3] > r.residuals[4])
    }
}
