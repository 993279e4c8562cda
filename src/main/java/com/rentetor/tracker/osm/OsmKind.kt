/*
 * Separates piste lines from lift lines for matching and styling.
 */
package com.rentetor.tracker.osm

enum class OsmKind { PISTE, LIFT }
