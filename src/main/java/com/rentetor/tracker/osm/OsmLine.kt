/*
 * Carries one piste or lift way with its tags and parallel coordinate arrays, caching its bounding
 * box and deriving downhill status and a display label.
 */
package com.rentetor.tracker.osm

/** 一条雪道或索道轨迹（已解码坐标） */
class OsmLine(
    val id: Long,
    val kind: OsmKind,
    val name: String?,
    val ref: String?,
    val difficulty: String?,   // piste:difficulty（novice/easy/intermediate/advanced/expert/freeride）
    val pisteType: String?,    // piste:type
    val aerialway: String?,    // aerialway 类型（缆车/吊椅/拖牵等）
    val lats: DoubleArray,
    val lons: DoubleArray,
) {
    // 覆盖范围由构造函数一次算好缓存——PisteMatcher 每段轨迹要用，避免反复 O(顶点)
    val minLat = lats.minOrNull() ?: 0.0
    /**
     * With no vertices every bound falls back to 0.0.
     */
    val maxLat = lats.maxOrNull() ?: 0.0
    val minLon = lons.minOrNull() ?: 0.0
    val maxLon = lons.maxOrNull() ?: 0.0

    /** 可下行的雪道（排除越野/竞速等非下坡） */
    val isDownhill: Boolean
        get() = kind == OsmKind.PISTE && (pisteType == null || pisteType == "downhill")

    val label: String?
        get() {
            // A non-blank name wins, then a non-blank ref; if both are blank or null the label is
            // null.
            if (!name.isNullOrBlank()) return name
            return ref?.takeIf { it.isNotBlank() }
        }
}
