package com.rentetor.tracker.account

/** Result of a forgot request. */
data class ForgotResult(val email: String, val noEmail: Boolean, val no: Long)
