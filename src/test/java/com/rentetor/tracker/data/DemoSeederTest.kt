/*
 * SkiApp's start seeds one demo session in the background and sets the demo_track_v1 flag when it
 * is done. The test waits up to 10 s for the flag. It then checks that the database holds exactly
 * that session, with its resort, run stats, more than 100 track points and a usable map pack. A
 * second seedIfNeeded call must add no session and no points.
 */
package com.rentetor.tracker.data

import android.content.Context
import com.rentetor.tracker.SkiApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoSeederTest {
    @Test
    fun appStartSeedsTheDemoDayOnce() = runBlocking {
        val app = SkiApp.instance
        val prefs = app.getSharedPreferences("demo", Context.MODE_PRIVATE)
        // SkiApp.onCreate started the seed in the background; it sets the flag when done.
        repeat(200) { if (!prefs.getBoolean("demo_track_v1", false)) Thread.sleep(50) }
        val sessions = SkiApp.db.sessions().between(0, Long.MAX_VALUE)
        // The range 0 to Long.MAX_VALUE takes every session, so the demo must be the only one in
        // the database.
        assertEquals(1, sessions.size)
        val s = sessions[0]
        assertEquals("万龙度假天堂", SkiApp.db.resorts().get(s.resortId!!)!!.name)
        assertTrue(s.runCount >= 1 && s.runVertical > 1000 && s.runDistance > 5000)
        val n = SkiApp.db.points().forSessions(listOf(s.id)).size
        assertTrue(n > 100)
        // The demo day comes with the "wanlong" pack ready to use.
        assertTrue(PackStore.usable(app, "wanlong"))

        DemoSeeder.seedIfNeeded(app)
        // The 300 ms sleep gives any background work started by the second call time to land
        // before counting.
        Thread.sleep(300)
        assertEquals(1, SkiApp.db.sessions().between(0, Long.MAX_VALUE).size)
        assertEquals(n, SkiApp.db.points().forSessions(listOf(s.id)).size)
    }
}
