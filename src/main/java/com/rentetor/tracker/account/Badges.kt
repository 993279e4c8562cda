package com.rentetor.tracker.account

/** Badge counts for unread items and requests, plus live groups. */
data class Badges(
    val unread: Int = 0, val requests: Int = 0,
    val live: List<LiveGroup> = emptyList(),
)
