package com.rentetor.tracker.ui

import com.rentetor.tracker.util.L
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

data class CoverCard(
    val key: String,
    val name: String,
    val place: String,
    val tag: String?,
    val lat: Double,
    val lon: Double,
    val image: String?,
    val credit: String?,
    val resortId: Long?,
    val distanceKm: Double?,
    val alt: String? = null,
    /** country code */
    val countryCode: String = ""
) {
    /** Mean local time for the longitude (longitude/15 h, clamped to UTC−12..+14) */
    fun localClock(): String {
        // Example: lon −122.4 gives −8.16, which rounds to UTC−8.
        val hours = (lon / 15.0).roundToInt().coerceIn(-12, 14)
        val t = Instant.now().atOffset(ZoneOffset.ofTotalSeconds(hours * 3600))
        return "%02d:%02d".format(t.hour, t.minute)
    }

    /** How many hours ahead/behind the device's time zone — same offset formula as localClock */
    fun hourOffsetFromMe(): Int {
        // Integer division truncates half-hour zones, so +5:30 counts as 5.
        val me = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000
        val pin = (lon / 15.0).roundToInt().coerceIn(-12, 14)
        return pin - me
    }

    fun distanceText(): String? = distanceKm?.let {
        // Under 1 km shows a label, under 1000 km whole km, and above that whole thousands, e.g.
        // 12,345 km becomes "12k km".
        when {
            it < 1 -> L("就在附近", "Right here")
            it < 1000 -> "${it.roundToInt()} km"
            else -> "%,d".format(Locale.US, (it / 1000).roundToInt()) + "k km"
        }
    }
}
