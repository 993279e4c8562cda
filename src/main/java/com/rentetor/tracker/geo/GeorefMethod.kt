package com.rentetor.tracker.geo

import com.rentetor.tracker.util.L

/** How control points are fitted; [minPoints] is the fewest each method can fit. */
enum class GeorefMethod(val minPoints: Int, private val zh: String, private val en: String) {
    AUTO(3, "自动（按点数）", "Auto (by point count)"),
    AFFINE(3, "仿射（3 点起）", "Affine (3+ points)"),
    HOMOGRAPHY(4, "透视（4 点起）", "Perspective (4+ points)"),
    TPS(6, "薄板样条（6 点起）", "Thin-plate spline (6+ points)");

    val label: String get() = L(zh, en)
}
