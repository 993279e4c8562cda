package com.rentetor.tracker.ui

/** One reportable object. */
data class SafetyTarget(
    val userId: String,
    val name: String,
    val kind: String = "user",
    val targetId: String? = null,
)
