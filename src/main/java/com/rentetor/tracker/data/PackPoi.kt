/*
 * Maps a point of interest's kind to a map glyph and ARGB colour, and picks its display name by
 * language.
 */
package com.rentetor.tracker.data

import com.rentetor.tracker.util.Lang

/** 设施点（POI）：名称、类别与位置，以及地图上用的标签、图标字与颜色。 */
class PackPoi(val name: String, val nameEn: String = "", val kind: String = "", val lat: Double = 0.0, val lon: Double = 0.0) {
    /**
     * In English mode a blank nameEn falls back to name.
     */
    fun labelText(): String = if (Lang.en) nameEn.ifBlank { name } else name
    /**
     * Unrecognised kinds get a middle dot.
     */
    fun icon(): String = when (kind) {
        "lodge" -> "厅"; "hotel" -> "宿"; "parking" -> "P"; "food" -> "餐"; "shop" -> "店"
        "info" -> "i"; "medical" -> "医"; else -> "·"
    }
    /**
     * Unknown kinds fall back to the same grey as parking.
     */
    fun color(): Int = when (kind) {
        "lodge" -> 0xFF2463EB.toInt(); "hotel" -> 0xFF0EA5A5.toInt(); "parking" -> 0xFF3F4A52.toInt()
        "food" -> 0xFFE5484D.toInt(); "shop" -> 0xFF8A5CF6.toInt(); "info" -> 0xFF6B7A8C.toInt()
        "medical" -> 0xFFE11D48.toInt(); else -> 0xFF3F4A52.toInt()
    }
}
