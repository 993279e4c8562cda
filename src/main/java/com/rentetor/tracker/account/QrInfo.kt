/*
 * Holds a kind, a validity flag with its reason, and the sender; fromAvatar may be null, and the
 * later fields default to empty or zero.
 */
package com.rentetor.tracker.account

data class QrInfo(
    val kind: String,
    val valid: Boolean, val reason: String,
    val fromName: String, val fromAvatar: String?,
    val groupName: String = "", val memberCount: Int = 0,
    val coachName: String = "", val resortName: String = "", val date: String = "",
    val exp: Long = 0L
)
