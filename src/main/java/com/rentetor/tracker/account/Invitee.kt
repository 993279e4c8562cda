/*
 * Immutable invitee entry: the avatar may be null, and joined is held as a plain String.
 */
package com.rentetor.tracker.account

data class Invitee(
    val nickname: String, val avatar: String?, val joined: String, val valid: Boolean,
)
