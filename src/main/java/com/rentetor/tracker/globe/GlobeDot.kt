/*
 * Carries one globe marker's identifier, latitude and longitude in degrees, and an integer kind
 * taken from the four companion constants.
 */
package com.rentetor.tracker.globe

/** A globe marker: a resort, "me", an active member, or a visited resort. */
data class GlobeDot(
    val id: String,
    val lat: Double,
    val lon: Double,
    val kind: Int, // RESORT, ME, ACTIVE, VISITED
) {
    companion object {
        const val RESORT = 0
        const val ME = 1
        const val ACTIVE = 2
        const val VISITED = 3
    }
}
