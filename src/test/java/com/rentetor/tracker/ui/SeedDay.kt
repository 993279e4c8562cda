package com.rentetor.tracker.ui

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.data.RideSession
import com.rentetor.tracker.data.TrackPoint
import java.time.LocalDate
import java.time.ZoneId
import org.robolectric.Shadows.shadowOf

/** A day at [resort] on [date]: a lift up (slow) and a run down (fast), one fix every 5 s. Returns resort id, session id. */
suspend fun seedDay(resort: String, date: LocalDate = LocalDate.now()): Pair<Long, Long> {
    val db = SkiApp.db
    val rid = db.resorts().insert(Resort(name = resort, countryCode = "CH", lat = 46.0, lon = 7.0))
    val t0 = date.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val pts = ArrayList<Triple<Double, Double, Double>>()
    for (i in 0..60) pts += Triple(46.0 + i * 0.0002, 7.0, 1500.0 + i * 5)      // lift: 2.2 m/s, +300 m
    for (i in 0..60) pts += Triple(46.012 - i * 0.0002, 7.001, 1800.0 - i * 5)  // run: same line down
    val sid = db.sessions().insert(RideSession(startTime = t0, endTime = t0 + pts.size * 5000L, resortId = rid,
        runCount = 1, runVertical = 300.0, runDistance = 1300.0, maxSpeed = 9.0))
    db.points().insertAll(pts.mapIndexed { i, (la, lo, alt) ->
        TrackPoint(sessionId = sid, time = t0 + i * 5000L, lat = la, lon = lo, altitude = alt, speed = if (i <= 60) 4.4f else 8.9f, accuracy = 5f)
    })
    return rid to sid
}

/** Replaces MainActivity's content with [content] (the activity has set its own already). */
fun AndroidComposeTestRule<*, MainActivity>.show(content: @Composable () -> Unit) =
    runOnUiThread { activity.setContent(content = content) }

/** GPS fixes fed to Robolectric's LocationManager, one every 2 s, starting at [lat], [lon], [alt]. */
class FixFeed(ctx: Context, private var lat: Double, private val lon: Double, private var alt: Double) {
    private val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
    private var t = System.currentTimeMillis()

    /** [secs] seconds going [north] and [up] metres a second at [speed]. */
    fun leg(secs: Int, north: Double, up: Double, speed: Float) = repeat(secs / 2) {
        t += 2000; lat += north * 2 / 111_000; alt += up * 2
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = lon; it.altitude = alt; it.speed = speed; it.accuracy = 5f; it.time = t
            it.elapsedRealtimeNanos = t * 1_000_000
        })
    }
}
