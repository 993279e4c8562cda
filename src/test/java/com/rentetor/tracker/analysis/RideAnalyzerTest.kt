package com.rentetor.tracker.analysis

import org.junit.Assert.assertEquals
import org.junit.Test

class RideAnalyzerTest {
    @Test
    fun liftRideAndTwoRunsMakeTheDay() {
        val fixes = ArrayList<Fix>()
        var t = 0L; var lat = 45.0; var alt = 1500.0
        // One fix every 2 s; dn = metres north per fix, dz = metres of altitude per fix.
        fun go(seconds: Int, speed: Float, dn: Double, dz: Double) = repeat(seconds / 2) {
            fixes += Fix(t, lat, 7.0, alt, speed, 5f); t += 2000; lat += dn / 111_320.0; alt += dz
        }
        go(60, 0f, 0.0, 0.0)           // waiting at the bottom
        go(300, 4f, 8.0, 2.4)          // lift: 360 m up
        go(60, 0f, 0.0, 0.0)
        go(60, 10f, -20.0, -6.0)       // run 1: 180 m down
        go(180, 0f, 0.0, 0.0)          // a stop longer than the 120 s bridge
        go(60, 12f, -24.0, -6.0)       // run 2: 180 m down
        go(60, 0f, 0.0, 0.0)

        val a = RideAnalyzer.analyze(fixes)
        val types = a.segments.map { it.type }.filter { it != SegType.IDLE }
        assertEquals(listOf(SegType.LIFT, SegType.RUN, SegType.RUN), types)
        val s = a.stats
        assertEquals(2, s.runCount)
        assertEquals(1, s.liftCount)
        assertEquals(360.0, s.liftVertical, 20.0)
        assertEquals(360.0, s.runVertical, 20.0)
        assertEquals(12.0, s.maxSpeed, 0.01)
        assertEquals(1320.0, s.runDistance, 60.0)
    }

    @Test
    fun aRecordingGapKeepsTwoRunsApart() {
        // Two 60 s runs of 180 m down, one fix every 2 s, with ten minutes unrecorded between them.
        val fixes = (0 until 60).map { i ->
            Fix(i * 2000L + if (i >= 30) 600_000L else 0L, 45.0 - i * 20 / 111_320.0, 7.0, 1500.0 - i * 6.0, 10f, 5f)
        }
        assertEquals(2, RideAnalyzer.analyze(fixes).stats.runCount)
    }
}
