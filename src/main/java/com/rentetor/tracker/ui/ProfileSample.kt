/*
 * One chart point: fix index, time, smoothed altitude, series number and segment type.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.analysis.SegType

class ProfileSample(
    public val i: Int,
    public val t: Long,
    public val alt: Double,
    public val series: Int,
    public val type: SegType,
)
