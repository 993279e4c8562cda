/*
 * Holds the slug and name of the mountain whose roadbook is showing.
 */
package com.rentetor.tracker.ui

/** 滑雪路书：当前正在看路书的山脉。 */
object RoadbookTarget {
    var slug: String? = null
    var name: String? = null
}
