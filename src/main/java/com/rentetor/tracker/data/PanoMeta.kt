/*
 * Builds panorama metadata from a JSON object, taking a default for each numeric field whose key
 * is absent, so a partial object still yields a complete value.
 */
package com.rentetor.tracker.data

import org.json.JSONObject

// Panorama metadata parsed from a JSON object.
data class PanoMeta(
    val version: Int,        // schema version, defaults to 1
    val angle: Double,
    val tilt: Double,
    val w: Int,              // output width
    val h: Int,              // output height
    val created: String,
    val attribution: String,
    val bytes: Long = 0,
) {
    companion object {
        /**
         * A missing key falls back: for example, {"w": 800} parses to an 800×2400 output with
         * version 1, angle and tilt 0.0, and bytes 0.
         */
        fun parse(o: JSONObject) = PanoMeta(
            version = o.optInt("version", 1),
            angle = o.optDouble("angle", 0.0),
            tilt = o.optDouble("tilt", 0.0),
            w = o.optInt("w", 2400),
            h = o.optInt("h", 2400),
            created = o.optString("created"),
            attribution = o.optString("attribution"),
            bytes = o.optLong("bytes", 0),
        )
    }
}
