/*
 * Sorts threads by official in descending order by swapping the compared arguments.
 */
package com.rentetor.tracker.account

import kotlin.comparisons.compareValues

class ThreadsOfficialComparator : Comparator<ChatThread> {
    override fun compare(a: ChatThread, b: ChatThread) =
        compareValues(b.official, a.official)
}
