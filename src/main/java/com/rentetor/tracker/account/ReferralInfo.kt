package com.rentetor.tracker.account

/** 推广码信息。 */
data class ReferralInfo(
    val code: String,
    val link: String,
    val valid: Int,
    val pending: Int,
    val need: Int,
    val referrer: Boolean,
    val invited: List<Invitee>,
    val invitedByName: String?,
    val invitedByAvatar: String?,
    val canClaim: Boolean,
)
