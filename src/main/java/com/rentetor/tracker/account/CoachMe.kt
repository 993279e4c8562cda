/*
 * Coach application state: eligibility and its reason, status, fee and an optional existing
 * profile.
 */
package com.rentetor.tracker.account

data class CoachMe(
    val eligible: Boolean,
    val status: String,
    val reason: String,                            // 不可申请原因
    val profile: CoachProfile?,                    // 已有资料(没有为 null)
    val fee: Double
)
