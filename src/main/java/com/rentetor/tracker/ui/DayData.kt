package com.rentetor.tracker.ui

import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme

/** 当天视图所需的数据。 */
internal class DayData(
    val analysis: Analysis,
    val sessionIds: List<Long>,
    val resort: Resort?,
    val osm: OsmData?,
    val scheme: PisteScheme,
    val maps: List<GeoMap>,
    val names: Map<Int, String>,
)
