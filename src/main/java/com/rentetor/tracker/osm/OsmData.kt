/*
 * Holds decoded piste and lift lines plus stations, and finds a snap point near a position.
 * Candidates are the stations followed by both ends of every lift, labelled from the lift's label;
 * nearestSnap measures each with GeoMath.distance, drops those beyond maxMeters and returns the
 * closest, or null.
 */
package com.rentetor.tracker.osm

import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.util.L

class OsmData(val lines: List<OsmLine>, val stations: List<OsmStation>) {

    /**
     * Recomputed by filtering every line on each access, so keep the result rather than reading it
     * in a loop.
     */
    val pistes: List<OsmLine> get() = lines.filter { it.kind == OsmKind.PISTE }
    val lifts: List<OsmLine> get() = lines.filter { it.kind == OsmKind.LIFT }

    /** 索道两端（下站/上站）可作吸附候选 */
    fun snapCandidates(): List<OsmStation> {
        // The first vertex is labelled bottom and the last top; a lift with empty coordinate
        // arrays would make first() throw.
        val extra = lifts.flatMap { l ->
            val label = l.label
            listOf(
                OsmStation(
                    if (label != null) L("$label（下站）", "$label (bottom)") else null,
                    l.lats.first(), l.lons.first(),
                ),
                OsmStation(
                    if (label != null) L("$label（上站）", "$label (top)") else null,
                    l.lats.last(), l.lons.last(),
                ),
            )
        }
        return stations + extra
    }

    /**
     * minByOrNull keeps the first minimum, so on equal distance a station wins over a lift end.
     */
    fun nearestSnap(lat: Double, lon: Double, maxMeters: Double): OsmStation? =
        snapCandidates()
            .map { it to GeoMath.distance(lat, lon, it.lat, it.lon) }
            .filter { it.second <= maxMeters }
            .minByOrNull { it.second }
            ?.first
}
