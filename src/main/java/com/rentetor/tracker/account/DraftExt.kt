/*
 * Immutable value pairing a key and name with a flag for whether an email exists.
 */
package com.rentetor.tracker.account

data class DraftExt(
    val key: String, val name: String,
    val hasEmail: Boolean,
)
