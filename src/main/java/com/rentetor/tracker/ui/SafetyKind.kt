package com.rentetor.tracker.ui

/** What a report is about (sent as the report's kind). */
object SafetyKind {
    const val MESSAGE = "message"
}
