/*
 * Holds a result kind and an already flag; friend and group may be null.
 */
package com.rentetor.tracker.account

data class QrResult(
    val kind: String,
    val already: Boolean,
    val friend: User?,
    val group: Group?,
    val courseId: String
)
