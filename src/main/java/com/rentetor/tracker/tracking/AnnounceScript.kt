package com.rentetor.tracker.tracking

import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.analysis.Segment

/**
 * Builds the spoken announcement for an already-computed last segment.
 *
 * The result is a list of line keys (see assets/voice/lines.json): fixed carrier
 * phrases plus atomic number pieces; '|' marks a sentence break.
 */
object AnnounceScript {

    /**
     * Returns keys only, never text; a null segment yields just the closing line.
     */
    fun zh(s: DayStats, last: Segment?): List<String> {
        val lastSeg = last ?: return listOf("p_end")          // no completed segment yet today
        return buildList {
            add("p_open"); add("p_last_pre")
            addAll(zhNum(Math.round(lastSeg.vertical).toInt())); add("p_m")
            // Segments of 50 m or less skip the distance phrase entirely.
            if (lastSeg.distance > 50) { add("p_dist_pre"); addAll(zhDist(lastSeg.distance)) }
            add("p_speed_pre"); addAll(zhNum(kmh(lastSeg.maxSpeed)))
            // "fastest of the day" only when this run matches the day's max and there were other runs
            if (lastSeg.maxSpeed >= s.maxSpeed - 0.01 && s.runCount > 1) {
                add("p_km"); add("p_fastest")
            } else add("p_km_end")
            add("|"); add("p_end")
        }
    }

    fun en(s: DayStats, last: Segment?): List<String> {
        val lastSeg = last ?: return listOf("p_end")
        return buildList {
            add("p_open"); add("p_last")
            addAll(enNum(Math.round(lastSeg.vertical).toInt())); add("p_vert")
            if (lastSeg.distance > 50) addAll(enDist(lastSeg.distance))
            add("p_top"); addAll(enNum(kmh(lastSeg.maxSpeed)))
            // fastest run of the day: ", fastest of the day"; else plain "km/h"
            if (lastSeg.maxSpeed >= s.maxSpeed - 0.01 && s.runCount > 1) {
                add("p_kph_comma"); add("p_fastest")
            } else add("p_kph_end")
            add("|"); add("p_end")
        }
    }

    /**
     * Multiplies by 3.6 and rounds, so 12.5 becomes 45.
     */
    private fun kmh(v: Double): Int = Math.round(v * 3.6).toInt()

    private fun zhDist(m: Double): List<String> {
        if (m < 1000) return zhNum(Math.round(m).toInt()) + "p_m"
        // Distance in rounded tenths of a km: 2345 m gives 23, read "2 point 3 km"; 1960 m gives
        // 20, read "2 km" with no decimal.
        val x = Math.round(m / 100).toInt()
        return zhNum(x / 10) + (if (x % 10 == 0) emptyList() else listOf("dian", "n${x % 10}")) + "p_km"
    }

    private fun enDist(m: Double): List<String> {
        if (m < 1000) return enNum(Math.round(m).toInt()) + "p_m_skied"
        val x = Math.round(m / 100).toInt()
        return enNum(x / 10) + (if (x % 10 == 0) emptyList() else listOf("point", "n${x % 10}")) + "p_km_skied"
    }

    /** Chinese integer reading as atomic pieces, clamped to 0..99,999,999.
     *  2 reads "liang" when [liang] is set; 2 in the 万 group also reads "liang".
     *  A remainder below 1000 after 万 is preceded by "ling". */
    fun zhNum(v: Int, liang: Boolean = false): List<String> {
        // Negative values read as zero; larger values read as the maximum.
        val n = v.coerceIn(0, 99_999_999)
        if (n == 2 && liang) return listOf("liang")
        if (n < 10_000) return below10k(n, false)
        val result = mutableListOf<String>()
        val wan = n / 10_000
        // Only 20,000..29,999 take "liang"; 120,000 still reads through below10k.
        result += if (wan == 2) listOf("liang") else below10k(wan, false)   // 两万 not 二万
        result += "w"
        val rest = n % 10_000
        if (rest == 0) return result
        // For example, 10,050 becomes 1, "w", "ling", 50.
        if (rest < 1000) result += "ling"
        result += below10k(rest, true)
        return result
    }

    /** 0..9999; afterHigher: a higher group preceded, so 10..19 takes the "y" piece
     *  as it does after a thousands or hundreds digit. */
    private fun below10k(n: Int, afterHigher: Boolean): List<String> {
        if (n == 0) return listOf("n0")
        val th = n / 1000; val h = (n / 100) % 10; val rest = n % 100
        val b = mutableListOf<String>()
        if (th > 0) b += "t$th"
        // A zero hundreds digit between thousands and tens inserts "ling": 1005 gives "t1",
        // "ling", "n5".
        if (h > 0) b += "h$h" else if (th > 0 && rest > 0) b += "ling"
        if (rest > 0) {
            // 115 gives "h1", "y15", while a standalone 15 gives "n15".
            val liang = (th > 0 || h > 0 || afterHigher) && rest in 10..19
            b += (if (liang) "y" else "n") + rest
        }
        return b
    }

    /** English number as atomic pieces, clamped to 0..999,999; 1..99 is a single "n" piece. */
    fun enNum(v: Int): List<String> {
        val n = v.coerceIn(0, 999_999)
        if (n == 0) return listOf("n0")
        val b = mutableListOf<String>()
        // Thousands recurse: 12,345 gives "n12", "thousand", "n3", "hundred", "n45".
        if (n >= 1000) { b += enNum(n / 1000); b += "thousand" }
        val h = (n / 100) % 10; val r = n % 100
        if (h > 0) { b += "n$h"; b += "hundred" }
        if (r > 0) b += "n$r"
        return b
    }
}
