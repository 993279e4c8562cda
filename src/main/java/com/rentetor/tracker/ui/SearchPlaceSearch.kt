/*
 * Searches places matching q within country and writes the outcome into Compose states: the list
 * goes to results, and error gets a message when the list is empty or the search throws.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.util.L

internal suspend fun searchPlace(
    country: String,
    q: androidx.compose.runtime.MutableState<String>,
    results: androidx.compose.runtime.MutableState<List<OsmRepository.Place>>,
    error: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching { OsmRepository.search(q.value, country) }
        .onSuccess { list -> results.value = list; if (list.isEmpty()) error.value = L("没有找到，试试英文名或换个国家", "Nothing found. Try another name or country") }
        .onFailure { e -> error.value = L("搜索失败：${e.message}", "Search failed: ${e.message}") }
    // This runs after either outcome, because runCatching holds the exception instead of
    // rethrowing it.
    loading.value = false
}
