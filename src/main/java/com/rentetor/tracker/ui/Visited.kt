/*
 * Holds one visited resort's aggregated stats; name uses a fixed placeholder when resort is null.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.Resort

data class Visited(
    val resort: Resort?,
    val resortId: Long?,
    val sessionIds: List<Long>,
    val sessions: Int,
    val vertical: Double,
    val runs: Int,
    val last: Long,
    val cover: String?
) {
    val name: String get() = resort?.name ?: "未识别的雪场"
}
