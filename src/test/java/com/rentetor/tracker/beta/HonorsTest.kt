/*
 * Checks how Honors counts ski days and countries. The first test waits until DemoSeeder has
 * finished, so its day is already in the baseline. It then inserts five sessions over four days
 * into Room and expects exactly two more ski days. The second test builds Day values directly and
 * counts countries.
 */
package com.rentetor.tracker.beta

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.RideSession
import com.rentetor.tracker.util.Days
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HonorsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Loads the days from the app's database and computes with an empty second list; only skiDays
     * is read.
     */
    private suspend fun skiDays() = Honors.compute(Honors.loadDays(app), emptyList()).skiDays

    @Test
    fun computeCountsSkiDaysOfTheSessionsInRoom() = runBlocking {
        val seeded = app.getSharedPreferences("demo", Context.MODE_PRIVATE)
        // Polls every 50 ms with no limit, so the test hangs if the flag is never set.
        while (!seeded.getBoolean("demo_track_v1", false)) delay(50)   // DemoSeeder's own day
        val before = skiDays()
        // 10:00 on 10 January 2020, so adding one hour stays on the same day and each added day
        // falls on the next date.
        val t = Days.startMs(LocalDate.of(2020, 1, 10)) + 10 * 3_600_000L
        val day = 86_400_000L
        val dao = SkiApp.db.sessions()
        dao.insert(RideSession(startTime = t, runCount = 3, runVertical = 900.0))
        dao.insert(RideSession(startTime = t + 3_600_000L, runCount = 2, runVertical = 500.0))   // same day
        dao.insert(RideSession(startTime = t + day, runCount = 0))   // no runs: not a ski day
        Honors.markDemo(app, dao.insert(RideSession(startTime = t + 2 * day, runCount = 4)))   // virtual location
        dao.insert(RideSession(startTime = t + 3 * day, runCount = 1, runVertical = 100.0))
        // Worked count: 10 Jan has two sessions and counts 1. 11 Jan has no runs and counts 0. 12
        // Jan is marked demo and counts 0. 13 Jan counts 1. That gives before + 2.
        assertEquals(before + 2, skiDays())
    }

    @Test
    fun aResortWithoutCountryAddsNoCountry() {
        // The same key fills both key fields; cc is the country code, and null means the resort
        // has no country.
        fun day(d: Int, key: String, cc: String?) =
            Honors.Day(LocalDate.of(2020, 1, d), emptyList(), 2, 400.0, 3000.0, 12.0, key, key, cc, false)
        // One day in AT plus one with no country gives 1.
        assertEquals(1, Honors.compute(listOf(day(10, "at-1", "AT"), day(11, "my-7", null)), emptyList()).countries)
    }
}
