/*
 * Builds a timed ski day plan from a mountain's pistes and lifts. Each piste is measured for
 * length and vertical drop, filtered and ranked for the chosen level, and laid out as run steps
 * that alternate with lift rides. One minute clock drives the loop. A run-time budget, a step cap
 * and a per-piste reuse limit decide when planning stops.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackPiste
import com.rentetor.tracker.geo.GeoMath

/**
 * 滑雪路书（内置算法引擎）：根据山脉 pack + 难度 + 半/全天，排出缆车↔雪道序列与午餐。
 */
object RoadbookEngine {
    fun make(lines: PackLines, level: RbLevel, halfDay: Boolean, startMin: Int = 9 * 60): RbPlan {
        fun pisteName(p: PackPiste, i: Int): String = p.label.ifBlank { p.name.ifBlank { p.ref } }.ifBlank { "雪道 #${i + 1}" }
        data class P(val idx: Int, val name: String, val diff: String, val km: Double, val drop: Int, val top: Pair<Double, Double>)
        fun hhmm(m: Int) = "%02d:%02d".format((m / 60) % 24, m % 60)

        val pistes = lines.pistes.mapIndexed { i, p ->
            var d = 0.0
            /**
             * Length is the sum of segment distances between consecutive points, divided by 1000
             * to give km.
             */
            for (k in 1 until p.lats.size) d += GeoMath.distance(p.lats[k - 1], p.lons[k - 1], p.lats[k], p.lons[k]) / 1000.0
            val e = p.ele ?: doubleArrayOf()
            var drop = 0; var top = 0
            /**
             * Drop is highest minus lowest elevation. Top is the index of the highest point; with
             * no elevations it stays 0, the first point.
             */
            if (e.isNotEmpty()) { val hi = e.maxOrNull() ?: 0.0; val lo = e.minOrNull() ?: 0.0; drop = (hi - lo).toInt().coerceAtLeast(0); top = e.indexOfFirst { it == hi } }
            P(i, pisteName(p, i), p.diff, d, drop, p.lats[top.coerceIn(0, p.lats.size - 1)] to p.lons[top.coerceIn(0, p.lats.size - 1)])
        }.sortedByDescending { it.km }

        val order = when (level) {
            RbLevel.NOVICE -> listOf("beginner", "intermediate", "unknown", "advanced")
            RbLevel.INTERMEDIATE -> listOf("intermediate", "beginner", "advanced", "unknown")
            RbLevel.EXPERT -> listOf("advanced", "intermediate", "unknown", "beginner")
        }
        fun ok(d: String) = when (level) {
            RbLevel.NOVICE -> d == "beginner" || d == "intermediate" || d == "unknown"
            RbLevel.INTERMEDIATE -> true
            RbLevel.EXPERT -> true
        }
        // Difficulties missing from the order list rank 9, last. The sort is stable, so within one
        // difficulty the longest-first order holds.
        val chosen = pistes.filter { ok(it.diff) }.sortedBy { order.indexOf(it.diff).let { i -> if (i < 0) 9 else i } }
        val cap = when (level) { RbLevel.NOVICE -> 12.0; RbLevel.INTERMEDIATE -> 18.0; RbLevel.EXPERT -> 24.0 }
        // Minutes of running time only: 210 for a half day, 390 for a full one.
        val budget = if (halfDay) 210 else 390

        val steps = ArrayList<RbStep>(); var t = startMin; var km = 0.0; var drop = 0
        val used = HashMap<Int, Int>()
        val lift = lines.lifts.firstOrNull()
        steps.add(RbStep(hhmm(t), RbStepKind.LIFT, lift?.let { it.label.ifBlank { it.name } + " 缆车" } ?: "上山缆车", note = "从雪具大厅出发"))
        t += 8; var elapsed = 0; var ateDone = false
        for (p in chosen) {
            if (elapsed >= budget || steps.size >= 14) break
            if ((used[p.idx] ?: 0) >= if (level == RbLevel.EXPERT) 2 else 1) continue
            // Minutes at cap km/h, clamped to 4..25: 3 km at the novice cap of 12 gives 15, and
            // 0.5 km gives 2, raised to 4.
            val dur = (60.0 * (p.km / cap)).toInt().coerceIn(4, 25)
            // Stops once a run would end more than 60 minutes past the budget: from 9:00 on a full
            // day, that is after 16:30.
            if (t + dur > startMin + budget + 60) break
            // Lunch break once the clock reaches 11:30
            if (!ateDone && t >= 11 * 60 + 30) {
                steps.add(RbStep(hhmm(t), RbStepKind.REST, "午餐 · 雪具大厅", "food", "休息 50 分钟 · 补给")); t += 50; ateDone = true
            }
            val diffCn = when (p.diff) { "beginner" -> "绿道"; "intermediate" -> "蓝道"; "advanced" -> "黑道"; else -> "未标注" }
            val sub = listOf(diffCn, "约 %.1f km".format(p.km), if (p.drop > 0) "落差 ${p.drop} m" else "").filter { it.isNotBlank() }.joinToString(" · ")
            steps.add(RbStep(hhmm(t), RbStepKind.RUN, p.name, p.diff, sub, p.idx, p.drop))
            t += dur; elapsed += dur; km += p.km; drop += p.drop; used[p.idx] = (used[p.idx] ?: 0) + 1
            if (steps.size < 13) {
                if (lines.lifts.isNotEmpty()) {
                    // Lifts rotate by step count modulo the number of lifts.
                    val lf = lines.lifts[steps.size % lines.lifts.size.coerceAtLeast(1)]
                    steps.add(RbStep(hhmm(t), RbStepKind.LIFT, lf.label.ifBlank { lf.name }.ifBlank { "缆车" } + " 缆车", note = "回山顶")); t += 8
                }
            }
        }
        // Late lunch goes before the last step at the current time and does not advance the clock.
        if (!ateDone && steps.size > 3) steps.add(steps.size - 1, RbStep(hhmm(t), RbStepKind.REST, "午餐 · 雪具大厅", "food", "休息 50 分钟"))
        steps.add(RbStep(hhmm(t + 10), RbStepKind.END, "回到雪具大厅", note = "换鞋 · 集合下山"))
        val tip = when (level) { RbLevel.NOVICE -> "第一次来？这条线避开陡坡，中午按时吃饭，下午一路滑回大厅。"; RbLevel.INTERMEDIATE -> "上午热身，中段攻一条稍难的，收尾从山顶长滑回大厅。"; RbLevel.EXPERT -> "主打高落差雪道，注意别错过末班缆车。" }
        // The elapsed total counts run minutes only, without lifts or lunch.
        return RbPlan(steps, km, drop, elapsed, tip)
    }
}
