/*
 * Holds the camera (yaw, pitch, zoom), layout, selection, idle-spin flags, markers and any active
 * flight in @Volatile fields, so writes from the touch thread become visible to the thread that
 * reads them. flyTo stores a Fly with the start and end yaw, pitch and zoom, its start time and
 * its duration. It also pauses idle spin for four seconds.
 */
package com.rentetor.tracker.globe

/**
 * Shared globe state. yaw/pitch are degrees: yaw=0 faces lon -90,
 * panning right increases yaw; pitch is clamped to ±88.
 */
class GlobeState {
    @Volatile var yaw = 0f
    @Volatile var pitch = 0f
    @Volatile var zoom = 1f
    @Volatile var size = 0.96f
    @Volatile var centerY = 0.44f
    @Volatile var selectedId: String? = null
    @Volatile var spin = true           // idle auto-rotation enabled
    @Volatile var spinPauseUntil = 0L   // ms timestamp; spin resumes after
    /** Starts a camera flight that faces [lat],[lon]. */
    fun flyTo(lat: Double, lon: Double, zoomTo: Float? = null, dur: Long = 850L) {
        // Facing longitude lon takes yaw = -(lon+90), and nearest unwraps that value next to the
        // current yaw. For example, yaw 170 and lon 90 give -180, which becomes 180, a 10° turn
        // instead of 350°. The target pitch is simply the latitude.
        val targetYaw = nearest(yaw, (-(lon + 90)).toFloat())
        fly = Fly(yaw, targetYaw, pitch, lat.toFloat(), zoom,
            zoomTo ?: zoom, System.currentTimeMillis(), dur)
        spinPauseUntil = System.currentTimeMillis() + 4000
    }
    @Volatile var fly: Fly? = null

    /** Shortest-path yaw continuity: keep unwrapped values nearest the last. */
    private fun nearest(from: Float, to: Float): Float {
        var t = to
        while (t - from > 180f) t -= 360f
        while (t - from < -180f) t += 360f
        return t
    }
    @Volatile var dots: List<GlobeDot> = emptyList()

    /**
     * Holds only the endpoints and timing of a flight; it keeps no progress value.
     */
    class Fly(
        val fromYaw: Float, val toYaw: Float,
        val fromPitch: Float, val toPitch: Float,
        val fromZoom: Float, val toZoom: Float,
        val start: Long, val dur: Long,
    )
}
