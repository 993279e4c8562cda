package com.rentetor.tracker.data

/** 包里的一条线路。坐标分存在两个 DoubleArray 中。 */
class PackLift(
    val name: String,
    /** 线路编号。 */
    val ref: String,
    val kind: String,
    val lats: DoubleArray,
    val lons: DoubleArray,
    /** 标签文字；空白时用 ref。 */
    val label: String = "",
    /** 标签锚点在坐标数组中的下标；越界（如 -1）时用中间点。 */
    val labelAt: Int = -1,
) {
    /** 优先用 label，空白时退回 ref。 */
    val labelText: String get() = label.ifBlank { ref }

    /** 标签锚定的线上坐标：优先 labelAt 处的点，越界时用中间点。 */
    fun anchor(): Pair<Double, Double> {
        // lats must be non-empty and lons at least as long. For example, 5 points with labelAt -1
        // anchor at index 2.
        val i = if (labelAt in lats.indices) labelAt else lats.size / 2
        return lats[i] to lons[i]
    }
}
