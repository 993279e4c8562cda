package com.rentetor.tracker.group

/** A shared meeting spot on the map. */
data class MeetPoint(
    val lat: Double,
    val lon: Double,
    val byId: String,
    val byName: String,
)
