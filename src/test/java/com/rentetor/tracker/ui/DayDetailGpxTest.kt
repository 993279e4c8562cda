package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.R
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.analysis.RideAnalyzer
import com.rentetor.tracker.osm.PisteStyle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DayDetailGpxTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun exportWritesTheDaysTrackPoints() {
        val date = LocalDate.now().minusDays(1)
        val (_, sid) = runBlocking { seedDay("Testberg", date) }
        val pts = runBlocking { SkiApp.db.points().forSessions(listOf(sid)) }
        val day = DayData(RideAnalyzer.analyze(pts.map { it.toFix() }), listOf(sid), null, null,
            PisteStyle.schemeFor(null), emptyList(), emptyMap())
        compose.show {
            Row { DayDetailActions(mutableStateOf(day), rememberCoroutineScope(), LocalContext.current, date,
                mutableIntStateOf(0), mutableStateOf(false))() }
        }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        compose.onNodeWithContentDescription(ctx.getString(R.string.day_export)).performClick()
        val file = File(ctx.cacheDir, "export/ski_$date.gpx")
        compose.waitUntil(10_000) { file.exists() && file.readText().endsWith("</gpx>\n") }
        val gpx = file.readText()
        assertTrue(Regex("<trkpt ").findAll(gpx).count() > 10)
        assertTrue(gpx.contains("lat=\"${pts[70].lat}\" lon=\"${pts[70].lon}\""))
    }
}
