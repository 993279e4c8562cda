package com.rentetor.tracker.osm

/** A lift station (aerialway station node) from OSM; [name] is null when untagged. */
data class OsmStation(val name: String?, val lat: Double, val lon: Double)
