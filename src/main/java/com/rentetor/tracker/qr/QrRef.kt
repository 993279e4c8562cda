package com.rentetor.tracker.qr

/** One inbound reference: either a token (link or clipboard) or a manual short code. */
data class QrRef(val token: String? = null, val short: String? = null)
