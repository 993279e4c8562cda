/*
 * Sums one day's run count, vertical and distance over its sessions, and keeps the day's top
 * speed.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.RideSession
import java.time.LocalDate

/** 单日聚合：那天所有片段的滑降指标之和。 */
internal class DayAgg(val date: LocalDate, val sessions: List<RideSession>) {
    val runs = sessions.sumOf { it.runCount }
    val vertical = sessions.sumOf { it.runVertical }
    val distance = sessions.sumOf { it.runDistance }
    /**
     * This is 0.0 when the day has no sessions.
     */
    val maxSpeed = sessions.maxOfOrNull { it.maxSpeed } ?: 0.0
    /**
     * Null ids are dropped and repeated ids are kept once.
     */
    val resortIds = sessions.mapNotNull { it.resortId }.distinct()
}
