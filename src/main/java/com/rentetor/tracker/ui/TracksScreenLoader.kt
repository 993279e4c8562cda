/*
 * Loads all sessions and resorts, sets overall day, vertical and run totals, then builds one
 * Visited row per resort, newest first.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.SkiApp

internal suspend fun TracksScreenLoader(
    ctx: Context,
    totalDays: MutableIntState,
    totalVertical: MutableState<Double>,
    totalRuns: MutableIntState,
    items: MutableState<List<Visited>>,
) {
    // A failed cover refresh is ignored; the current list is used.
    runCatching { ResortCovers.refresh(ctx) }
    val covers = ResortCovers.list.value
    // Failed reads give empty lists, so totals become zero.
    val all = runCatching { SkiApp.db.sessions().between(0, Long.MAX_VALUE) }.getOrDefault(emptyList())
    val resorts = runCatching { SkiApp.db.resorts().all() }.getOrDefault(emptyList())
        .associateBy { it.id }
    totalDays.intValue = all.size
    totalVertical.value = all.sumOf { it.runVertical }
    totalRuns.intValue = all.sumOf { it.runCount }
    // Null resortId sessions form one group without resort or cover; groups are never empty, so
    // maxOf cannot throw.
    val byResort = all.groupBy { it.resortId }.map { (rid, list) ->
        val resort = rid?.let { resorts[it] }
        val img = resort?.let { ResortCovers.find(covers, it.name, it.lat, it.lon)?.image }
        Visited(
            resort, rid, list.map { it.id }, list.size,
            list.sumOf { it.runVertical }, list.sumOf { it.runCount },
            list.maxOf { it.startTime }, img,
        )
    }.sortedByDescending { it.last }
    items.value = byResort
}
