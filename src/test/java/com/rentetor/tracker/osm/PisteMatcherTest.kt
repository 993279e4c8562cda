/*
 * Checks that the seeded demo ride is matched against the bundled resort's OSM lifts and pistes,
 * naming every lift and run segment in order. The test waits for the demo-seeding flag, then
 * installs the first indexed resort that has a map. It loads that resort's OSM data, analyzes the
 * seeded session's points, and runs PisteMatcher on each segment that is not idle.
 */
package com.rentetor.tracker.osm

import android.content.Context
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.analysis.RideAnalyzer
import com.rentetor.tracker.analysis.SegType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PisteMatcherTest {
    @Test
    fun demoDayMatchesTheBuiltinResortLines() = runBlocking {
        val app = SkiApp.instance
        val prefs = app.getSharedPreferences("demo", Context.MODE_PRIVATE)
        // Waits up to 200 × 50 ms, about 10 s, for the demo track flag; once the flag is set, the
        // remaining turns do not sleep, and the test goes on even if the flag never appears.
        repeat(200) { if (!prefs.getBoolean("demo_track_v1", false)) Thread.sleep(50) }
        val entry = BuiltinResorts.index(app).entries.first { it.hasMap }
        // Installing next to the seeded resort attaches the bundled OSM file to it.
        val resort = BuiltinResorts.install(app, entry)
        // single() fails unless exactly one session exists in the whole range.
        val session = SkiApp.db.sessions().between(0, Long.MAX_VALUE).single()
        assertEquals(session.resortId, resort.id)
        val osm = OsmRepository.load(resort)!!
        // The expected counts are 1 lift, 2 pistes and 2 stations.
        assertEquals(listOf(1, 2, 2), listOf(osm.lifts.size, osm.pistes.size, osm.stations.size))

        val fixes = SkiApp.db.points().forSessions(listOf(session.id)).map { it.toFix() }
        val a = RideAnalyzer.analyze(fixes)
        // Idle segments are dropped so the list alternates lift and run; a segment with no match
        // gives a null label.
        val named = a.segments.filter { it.type != SegType.IDLE }
            .map { it.type to PisteMatcher.match(a.fixes, it, osm)?.label }
        val lift = SegType.LIFT to "万龙一号缆车"
        assertEquals(listOf(lift, SegType.RUN to "金龙道", lift, SegType.RUN to "银龙道", lift, SegType.RUN to "金龙道"), named)
    }
}
