/*
 * Sorts map-shaped items newest-first by comparing their "date" strings as plain text.
 */
package com.rentetor.tracker.ui

import kotlin.comparisons.compareValues

class DateDescendingComparator<T : Any> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Reading o2's date first reverses the natural ascending order.
        val dateA = (o2 as Map<*, *>)["date"] as String? ?: ""
        val dateB = (o1 as Map<*, *>)["date"] as String? ?: ""
        return compareValues(dateA, dateB)
    }
}
