/*
 * Group record with its members; online, onlineIds, qr, course and muted have defaults (zero,
 * empty or null), so callers may omit them.
 */
package com.rentetor.tracker.account

data class Group(
    val id: String, val code: String, val name: String, val owner: String,
    val members: List<User>, val online: Int = 0,
    val onlineIds: List<String> = emptyList(),
    val qr: QrCode? = null,
    val course: String = "",
    val muted: List<String> = emptyList(),
)
