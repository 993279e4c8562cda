/*
 * Converts control points to and from a JSON array of objects with x, y, lat and lon keys, so
 * encode's output decodes back to the same list.
 */
package com.rentetor.tracker.util

import com.rentetor.tracker.geo.ControlPoint

import org.json.JSONArray
import org.json.JSONObject

object ControlPointsJson {
    fun encode(points: List<ControlPoint>): String {
        val array = JSONArray()
        points.forEach { array.put(JSONObject().put("x", it.x).put("y", it.y).put("lat", it.lat).put("lon", it.lon)) }
        return array.toString()
    }

    /**
     * Any parse error or missing key yields an empty list, not a partial one.
     */
    fun decode(json: String): List<ControlPoint> = runCatching {
        val array = JSONArray(json)
        (0 until array.length()).map {
            val obj = array.getJSONObject(it)
            ControlPoint(obj.getDouble("x"), obj.getDouble("y"), obj.getDouble("lat"), obj.getDouble("lon"))
        }
    }.getOrDefault(emptyList())
}
