/*
 * Holds a QR url and its short form; exp and token are optional.
 */
package com.rentetor.tracker.account

data class QrCode(
    val url: String, val short: String,
    val exp: Long = 0, val token: String = ""
)
