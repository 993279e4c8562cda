/*
 * Turns a pack's JSON object into a bounding box plus lists of pistes, lifts and named points, and
 * finds the piste closest to a position. parse fills the points first, then the lifts, then the
 * pistes, and skips malformed entries instead of failing. nearest takes the minimum of
 * PackPiste.distanceM over all pistes and rejects it if it is beyond the limit.
 */
package com.rentetor.tracker.data

import org.json.JSONObject

/**
 * Линии пака: лыжные трассы, подъёмники и именованные точки, разобранные из JSON.
 * [nearest] — ближайшая к точке трасса.
 */
class PackLines(
    val bbox: DoubleArray,
    val pistes: List<PackPiste>,
    val lifts: List<PackLift> = emptyList(),
    /** Именованные точки (name/nameEn/kind и координаты). */
    val pois: List<PackPoi> = emptyList(),
) {
    /** Ближайшая трасса к точке (м) или null, если дальше [maxMeters]. */
    fun nearest(lat: Double, lon: Double, maxMeters: Double): PackPiste? =
        pistes.minByOrNull { it.distanceM(lat, lon) }?.takeIf { it.distanceM(lat, lon) <= maxMeters }

    companion object {
        fun parse(o: JSONObject): PackLines {
            val b = o.optJSONObject("bbox")
            // The box is stored as west, south, east, north. Only a missing "bbox" object gives
            // zeros; if the object is present but lacks one side, org.json's optDouble returns NaN
            // for that side.
            val bbox = doubleArrayOf(
                b?.optDouble("west") ?: 0.0, b?.optDouble("south") ?: 0.0,
                b?.optDouble("east") ?: 0.0, b?.optDouble("north") ?: 0.0,
            )
            val pis = ArrayList<PackPiste>()
            val lifts = ArrayList<PackLift>()
            val pois = ArrayList<PackPoi>()
            o.optJSONArray("pois")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val lat = obj.optDouble("lat", Double.NaN); val lon = obj.optDouble("lon", Double.NaN)
                    // A point is dropped unless it has a numeric lat and lon and a non-blank name.
                    if (lat.isNaN() || lon.isNaN()) continue
                    val name = obj.optString("name"); if (name.isBlank()) continue
                    pois.add(PackPoi(name, obj.optString("nameEn"), obj.optString("kind"), lat, lon))
                }
            }
            o.optJSONArray("lifts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val pts = obj.optJSONArray("pts") ?: continue
                    // Lifts, like pistes, need at least two points to be kept; labelAt defaults to
                    // -1 when absent.
                    val n = pts.length(); if (n < 2) continue
                    val lats = DoubleArray(n); val lons = DoubleArray(n)
                    for (k in 0 until n) pts.optJSONArray(k)?.let { lats[k] = it.optDouble(0); lons[k] = it.optDouble(1) }
                    lifts.add(PackLift(obj.optString("name"), obj.optString("ref"), obj.optString("kind"),
                        lats, lons, obj.optString("label"), obj.optInt("labelAt", -1)))
                }
            }
            // Pistes are parsed last, so a missing "pistes" array can return early while keeping
            // the lifts and points already parsed.
            val arr = o.optJSONArray("pistes") ?: return PackLines(bbox, pis, lifts, pois)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val pts = obj.optJSONArray("pts") ?: continue
                val n = pts.length(); if (n < 2) continue
                val lats = DoubleArray(n); val lons = DoubleArray(n)
                for (k in 0 until n) {
                    val p = pts.optJSONArray(k) ?: continue
                    lats[k] = p.optDouble(0); lons[k] = p.optDouble(1)
                }
                val eleArr = obj.optJSONArray("ele")   // опц. высоты по точкам; нет или длина не совпадает → null
                // Elevations are kept only when there is one per point: 5 points with 4 heights
                // give null.
                val ele = if (eleArr == null || eleArr.length() != n) null else DoubleArray(n) { j -> eleArr.optDouble(j) }
                // An absent labelAngle reads as NaN and becomes null; diff defaults to an empty
                // string and labelPriority to 0.
                pis.add(PackPiste(obj.optString("name"), obj.optString("ref"), obj.optString("diff", ""),
                    lats, lons, ele, obj.optString("nameEn"), obj.optString("label"), obj.optInt("labelAt", -1),
                    obj.optDouble("labelAngle", Double.NaN).let { if (it.isNaN()) null else it.toFloat() },
                    obj.optInt("labelPriority", 0)))
            }
            return PackLines(bbox, pis, lifts, pois)
        }
    }
}
