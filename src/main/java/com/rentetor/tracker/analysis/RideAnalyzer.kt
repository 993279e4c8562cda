/*
 * Turns raw position fixes into labelled ride segments (RUN, LIFT, IDLE) and day totals. analyze
 * runs a fixed pipeline: clean drops bad fixes, then smoothAltitude, horizontalSpeed and
 * verticalSpeed build per-fix arrays indexed like the cleaned list. Each fix gets a label, and
 * runs of equal labels become RawSeg index ranges. Those ranges are merged and validated in rounds
 * that mutate the same RawSeg objects, then turned into Segment values and summed into DayStats.
 * Every index-based step relies on the cleaned fixes having strictly increasing times.
 */
package com.rentetor.tracker.analysis

import com.rentetor.tracker.geo.GeoMath
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object RideAnalyzer {

    // ---- 可调参数 ----
    /** 剔除定位精度差于该值(米)的点 */
    var maxAccuracy: Float = 40f
    /** 单段最短持续时间，短于此并入邻段 */
    private const val MIN_SEG_MS = 20_000L
    /** 高程左右平均窗口 */
    private const val ALT_WINDOW_MS = 6_000L
    /** 升降速度计算窗口 */
    private const val VS_WINDOW_MS = 10_000L
    /** 相邻点间隔超过此值视为断档(另起一段，且不计入距离) */
    private const val GAP_MS = 120_000L
    /** 一段滑行中允许的单次最长停顿(毫秒)，短停顿连通区间两侧 */
    private const val MAX_IDLE_BRIDGE_MS = 120_000L
    /** 升/降阈值(米)：净爬升或垂降低于此不成立 */
    private const val MIN_LIFT_GAIN = 25.0
    private const val MIN_RUN_DROP = 25.0
    /** 相邻点推算速度上限(m/s)，超过视为跳变点 */
    private const val MAX_PLAUSIBLE_SPEED = 45.0

    fun analyze(raw: List<Fix>): Analysis {
        val fixes = clean(raw)
        if (fixes.size < 2) {
            // With fewer than two fixes no speed or segment can be formed, so altitudes are
            // returned unsmoothed and speeds as zeros.
            return Analysis(fixes, DoubleArray(fixes.size) { fixes[it].alt },
                DoubleArray(fixes.size), emptyList(), DayStats())
        }

        val alt = smoothAltitude(fixes)
        val hspd = horizontalSpeed(fixes)
        val vs = verticalSpeed(fixes, alt)

        // ---- 逐点分类 ----
        // 无法判定时沿用上一状态，低速则视为停顿
        var current = SegType.IDLE
        // A fix matching no rule keeps the previous fix's label unless it is slow, so brief
        // ambiguous readings do not split a segment.
        val types = Array(fixes.size) { i ->
            val s = hspd[i]; val v = vs[i]
            val label = when {
                s < 0.8 && abs(v) < 0.2 -> SegType.IDLE
                v > 0.30 -> SegType.LIFT
                v < -0.40 -> SegType.RUN
                // Catches fast, gentle descents: 5 m/s at -0.2 m/s misses the -0.40 test but is
                // RUN here, while 3 m/s at -0.2 m/s keeps the previous label.
                s > 4.0 && v < -0.10 -> SegType.RUN
                else -> null
            }
            if (label != null) current = label
            else if (s < 0.8) current = SegType.IDLE
            current
        }

        // ---- 成段 + 合并 + 验证(迭代 6 轮) ----
        var segs = buildSegments(types, fixes)
        // Always six rounds: validation can relabel segments IDLE, which lets neighbours merge,
        // which changes what the next validation measures.
        repeat(6) {
            segs = mergeSegments(validate(mergeSegments(segs), alt))
        }

        val described = segs.map { describe(it, fixes, alt, hspd) }
        val stats = summarize(described, fixes, alt, hspd)
        return Analysis(fixes, alt, hspd, described, stats)
    }

    // ---------- 清洗 ----------
    private fun clean(raw: List<Fix>): List<Fix> {
        // Sorting first lets the jump check compare each fix with the last kept one in time order.
        val sorted = raw.sortedBy { it.t }
        val out = ArrayList<Fix>(sorted.size)
        for (f in sorted) {
            if (f.acc > maxAccuracy) continue
            if (f.alt.isNaN() || f.lat.isNaN() || f.lon.isNaN()) continue
            val prev = out.lastOrNull()
            if (prev != null) {
                val dt = (f.t - prev.t) / 1000.0
                // Dropping equal timestamps keeps times strictly increasing and avoids dividing by
                // zero.
                if (dt <= 0) continue
                val d = GeoMath.distance(prev.lat, prev.lon, f.lat, f.lon)
                val sp = d / dt
                // Example: 500 m in 5 s is 100 m/s and is dropped; steps of 120 s or more are not
                // checked, so a real move across a long pause is kept.
                if (dt < 120 && sp > MAX_PLAUSIBLE_SPEED) continue // 跳变点
            }
            out.add(f)
        }
        return out
    }

    // ---------- 平滑高程(按时间窗口滑动平均) ----------
    private fun smoothAltitude(f: List<Fix>): DoubleArray {
        val n = f.size
        // 前缀和
        val pre = DoubleArray(n + 1)
        // pre[i] is the sum of the first i altitudes, so each window sum is one subtraction.
        for (i in 0 until n) pre[i + 1] = pre[i] + f[i].alt
        val out = DoubleArray(n)
        var l = 0; var r = 0
        for (i in 0 until n) {
            val tl = f[i].t - ALT_WINDOW_MS
            val tr = f[i].t + ALT_WINDOW_MS
            // Both pointers only move forward because times increase, keeping the pass linear.
            while (l < n && f[l].t < tl) l++
            if (r < i) r = i
            while (r + 1 < n && f[r + 1].t <= tr) r++
            val count = r - l + 1
            // count is at least 1 because l never passes i; with one fix per second the ±6 s
            // window averages up to 13 altitudes.
            out[i] = (pre[r + 1] - pre[l]) / count
        }
        return out
    }

    // ---------- 水平速度(优先 GPS raw speed, 兜底相邻点推算) ----------
    private fun horizontalSpeed(f: List<Fix>): DoubleArray {
        val n = f.size
        val raw = DoubleArray(n)
        for (i in 0 until n) {
            val sp = f[i].speed
            // A negative speed counts as missing and is replaced by neighbour-to-neighbour
            // distance over time; spans that are non-positive or over 120 s give 0.
            raw[i] = if (sp >= 0) sp.toDouble() else run {
                val p = f[max(0, i - 1)]; val q = f[min(n - 1, i + 1)]
                val dt = (q.t - p.t) / 1000.0
                if (dt <= 0 || dt > 120) 0.0
                else GeoMath.distance(p.lat, p.lon, q.lat, q.lon) / dt
            }
        }
        // 简单中值平滑抗抖动
        val out = DoubleArray(n)
        for (i in 0 until n) {
            val a = raw[max(0, i - 1)]; val b = raw[i]; val c = raw[min(n - 1, i + 1)]
            // Median of three: a=2, b=9, c=3 gives max(2, min(9, 3)) = 3, removing a single spike.
            // At the ends a equals b, so the end value is kept unchanged.
            out[i] = maxOf(min(a, b), min(max(a, b), c))
        }
        return out
    }

    // ---------- 垂直速度(基于平滑高程, 跨度10s) ----------
    private fun verticalSpeed(f: List<Fix>, alt: DoubleArray): DoubleArray {
        val n = f.size
        val out = DoubleArray(n)
        var l = 0; var r = 0
        for (i in 0 until n) {
            val tl = f[i].t - VS_WINDOW_MS
            while (l < n && f[l].t < tl) l++
            if (r < i) r = i
            while (r + 1 < n && f[r + 1].t <= f[i].t + VS_WINDOW_MS) r++
            val dt = (f[r].t - f[l].t) / 1000.0
            // Spans under 3 s, such as an isolated fix with no neighbour within 10 s (dt = 0),
            // report no vertical speed.
            out[i] = if (dt < 3.0) 0.0 else (alt[r] - alt[l]) / dt
        }
        return out
    }

    // ---------- 分段 ----------
    private class RawSeg(var type: SegType, var start: Int, var end: Int, var t0: Long, var t1: Long) {
        /**
         * Measured first fix to last, so a one-fix segment has duration 0 and always counts as too
         * short.
         */
        val dur get() = t1 - t0
    }

    private fun buildSegments(types: Array<SegType>, f: List<Fix>): List<RawSeg> {
        val segs = ArrayList<RawSeg>()
        var start = 0
        // Running i up to types.size flushes the final segment; a break happens on a label change
        // or a step longer than GAP_MS.
        for (i in 1..types.size) {
            val gap = i < types.size && f[i].t - f[i - 1].t > GAP_MS
            if (i == types.size || types[i] != types[start] || gap) {
                segs.add(RawSeg(types[start], start, i - 1, f[start].t, f[i - 1].t))
                start = i
            }
        }
        return segs
    }

    // ---------- 合并 ----------
    private fun mergeSegments(segs: List<RawSeg>): List<RawSeg> {
        var list = segs
        var changed = true
        // Repeats until a pass changes nothing; the RawSeg objects passed in are modified rather
        // than copied.
        while (changed && list.size > 1) {
            changed = false
            // 1) 相邻同类合并
            val mid = ArrayList<RawSeg>()
            for (s in list) {
                val last = mid.lastOrNull()
                // Joining only when the time between segments is at most GAP_MS keeps gaps as
                // boundaries.
                if (last != null && last.type == s.type && s.t0 - last.t1 <= GAP_MS) {
                    last.end = s.end; last.t1 = s.t1; changed = true
                } else mid.add(s)
            }
            list = mid
            // 2) 吸收短停顿：IDLE 段夹在同侧滑行之间则并入
            for (i in 1 until list.size - 1) {
                val s = list[i]
                // RUN, 60 s IDLE, RUN becomes three RUN segments, joined in the pass below; an
                // IDLE of 120 s or more stays.
                if (s.type == SegType.IDLE && list[i - 1].type == list[i + 1].type &&
                    list[i - 1].type != SegType.IDLE && s.dur < MAX_IDLE_BRIDGE_MS
                ) { s.type = list[i - 1].type; changed = true }
            }
            // 3) 超短段并入较长邻居
            for (i in list.indices) {
                val s = list[i]
                // A short segment takes the type of its longer neighbour, the previous one on a
                // tie; it is joined to it only in the merge below.
                if (s.dur < MIN_SEG_MS) {
                    val prev = list.getOrNull(i - 1); val next = list.getOrNull(i + 1)
                    val target = when {
                        prev == null -> next
                        next == null -> prev
                        prev.dur >= next.dur -> prev
                        else -> next
                    }
                    if (target != null && target.type != s.type) {
                        s.type = target.type; changed = true
                    }
                }
            }
            if (changed) {
                val merged = ArrayList<RawSeg>()
                for (s in list) {
                    val last = merged.lastOrNull()
                    if (last != null && last.type == s.type && s.t0 - last.t1 <= GAP_MS) { last.end = s.end; last.t1 = s.t1 } else merged.add(s)
                }
                // Ends the loop when relabelling produced no join, even if some types changed.
                if (merged.size == list.size) changed = false
                list = merged
            }
        }
        return list
    }

    // ---------- 验证 ----------
    private fun validate(segs: List<RawSeg>, alt: DoubleArray): List<RawSeg> {
        for (s in segs) {
            when (s.type) {
                SegType.RUN -> {
                    // Drop runs from the segment's highest smoothed altitude to its end: a 2000 m
                    // peak ending at 1985 m gives 15 m, so the run becomes IDLE.
                    val drop = segMax(s, alt) - alt[s.end]
                    if (drop < MIN_RUN_DROP || s.dur < MIN_SEG_MS) s.type = SegType.IDLE
                }
                SegType.LIFT -> {
                    // Gain runs from the lowest point to the end; LIFT has no duration test here.
                    val gain = alt[s.end] - segMin(s, alt)
                    if (gain < MIN_LIFT_GAIN) s.type = SegType.IDLE
                }
                SegType.IDLE -> {}
            }
        }
        return segs
    }

    private fun segMax(s: RawSeg, a: DoubleArray): Double {
        var m = a[s.start]; for (k in s.start..s.end) m = maxOf(m, a[k]); return m
    }
    private fun segMin(s: RawSeg, a: DoubleArray): Double {
        var m = a[s.start]; for (k in s.start..s.end) m = minOf(m, a[k]); return m
    }

    /** Distance from fix k - 1 to fix k; a step across a gap longer than GAP_MS adds none. */
    private fun stepDistance(f: List<Fix>, k: Int): Double =
        if (f[k].t - f[k - 1].t <= GAP_MS) GeoMath.distance(f[k - 1].lat, f[k - 1].lon, f[k].lat, f[k].lon) else 0.0

    // ---------- 描述 ----------
    private fun describe(s: RawSeg, f: List<Fix>, alt: DoubleArray, hspd: DoubleArray): Segment {
        var dist = 0.0; var maxSp = 0.0
        for (k in s.start..s.end) {
            // Steps across a gap add no distance, even inside one segment.
            if (k > s.start) dist += stepDistance(f, k)
            maxSp = maxOf(maxSp, hspd[k])
        }
        val dtS = (s.t1 - s.t0) / 1000.0
        val vertical = when (s.type) {
            // Same peak-to-end and low-to-end measures as validate; coercion keeps the result
            // non-negative.
            SegType.RUN -> segMax(s, alt) - alt[s.end]
            SegType.LIFT -> alt[s.end] - segMin(s, alt)
            SegType.IDLE -> 0.0
        }.coerceAtLeast(0.0)
        // Averages over the segment's full time span, including stops bridged into it.
        val avg = if (dtS > 0) dist / dtS else 0.0
        return Segment(s.type, s.start, s.end, s.t0, s.t1, dist, vertical, maxSp, avg, alt[s.start], alt[s.end])
    }

    // ---------- 汇总 ----------
    private fun summarize(segs: List<Segment>, f: List<Fix>, alt: DoubleArray, hspd: DoubleArray): DayStats {
        val runs = segs.filter { it.type == SegType.RUN }
        val lifts = segs.filter { it.type == SegType.LIFT }
        val runMs = runs.sumOf { it.durationMs }
        val runDist = runs.sumOf { it.distance }
        val liftMs = lifts.sumOf { it.durationMs }
        // Sums every step between cleaned fixes, not only those inside segments, still skipping
        // gap steps, while totalMs includes gap time.
        val totalDist = (1 until f.size).sumOf { stepDistance(f, it) }
        // The early return in analyze leaves at least two fixes here, so first, last, max and min
        // have values.
        val totalMs = f.last().t - f.first().t
        return DayStats(
            runCount = runs.size,
            liftCount = lifts.size,
            runVertical = runs.sumOf { it.vertical },
            liftVertical = lifts.sumOf { it.vertical },
            runDistance = runDist,
            totalDistance = totalDist,
            maxSpeed = runs.maxOfOrNull { it.maxSpeed } ?: 0.0,
            avgRunSpeed = if (runMs > 0) runDist / (runMs / 1000.0) else 0.0,
            runTimeMs = runMs, liftTimeMs = liftMs, totalTimeMs = totalMs,
            maxAlt = alt.max(), minAlt = alt.min(),
            longestRun = runs.maxOfOrNull { it.distance } ?: 0.0
        )
    }
}
