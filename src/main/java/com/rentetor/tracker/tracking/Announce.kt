/*
 * Assembles a spoken report as an ordered list of word keys, in a Chinese (zh) and an English (en)
 * version, from one Input bundle: day stats, last segment, clock time, elapsed minutes, weather
 * and an optional hint. Numbers become keys through AnnounceScript, and a "|" entry closes each
 * sentence-sized block. Both versions follow the same order: intro, time, elapsed, totals, last
 * run, weather, hint, and then a closing key. pickHint supplies the hint. It prefers a
 * congratulation not yet in the caller's said set, then the nearest upcoming milestone estimate.
 */
package com.rentetor.tracker.tracking

import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.analysis.Segment
import java.time.LocalTime
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 播报脚本：把"现在怎么播"组装成词键序列（词键由 AnnounceScript 提供数字部分）。
 *
 * 模板固定（累计趟数、落差、滑行距离、最快速度等），只把数字换成词键。
 */
object Announce {

    /**
     * The liang flag is passed on unchanged. This file sets it only for counts: runs, lifts,
     * hours, kilometres and days.
     */
    private fun zhNum(v: Int, liang: Boolean = false): List<String> = AnnounceScript.zhNum(v, liang)
    private fun enNum(v: Int): List<String> = AnnounceScript.enNum(v)

    /** 播报用速度：公里/小时（整数）——由 m/s 换算，供各 zh/en 片段直接拼数字 */
    fun kmh(v: Double): Int = (v * 3.6).roundToInt()

    /** 播报所需的全部输入，一处组装，zh/en 共用 */
    class Input(
        val stats: DayStats,            // 滑行段累计
        val last: Segment?,             // 最近一段滑行
        val now: LocalTime,
        val elapsedMin: Int?,           // 开始滑行距今分钟
        val weather: WeatherBrief?,     // 天气（可为 null）
        val hint: Hint?,                // 鼓励/预估（无为 null）
        val closing: Int                // 结束语序号
    )

    /** 鼓励/预估段 */
    sealed class Hint {
        // The medal fields carry medal keys built by pickHint, such as "m_dayvert3000". zhHint and
        // enHint insert them into the output as they are.
        class Congrats(val medal: String) : Hint()                       // 恭喜解锁
        object NewResort : Hint()                                        // 新雪场首滑
        // For DayVert, Vert, Dist and Speed, n is the amount still missing to the next tier.
        // pickHint rounds it up, so the spoken figure is never below the true gap.
        class DayVert(val n: Int, val medal: String) : Hint()            // 今日落差预估
        class Vert(val n: Int, val medal: String) : Hint()               // 生涯垂直预估
        class Dist(val n: Int, val medal: String) : Hint()               // 生涯滑行预估
        class Speed(val n: Int, val medal: String) : Hint()              // 生涯速度预估
        // today is the current skiing day number, counting today. more is the number of days left
        // until the next day milestone.
        class DaysLeft(val today: Int, val more: Int, val medal: String) : Hint() // 滑雪天数预估
    }

    // region 中文

    fun zh(x: Input): List<String> {
        val s = x.stats
        // The intro key is always followed by its own separator, even when every later section is
        // empty.
        val out = mutableListOf("p_intro2", "|")
        out += zhTime(x.now)

        // "已滑雪 X 时 Y 分钟，"
        out += zhElapsed(x.elapsedMin)

        // 事实一句话：累计趟数、缆车次数(>0 才说)、累计落差、累计滑行距离、最快速度
        out += "p_runs_pre"; out += zhNum(s.runCount, true); out += "p_runs_post"
        // Lift rides are mentioned only when at least one was counted. The runs figure is always
        // spoken, even when it is zero.
        if (s.liftCount > 0) { out += "lift_pre"; out += zhNum(s.liftCount, true); out += "lift_post" }
        // Vertical is rounded to whole metres, so 1234.6 becomes 1235.
        out += "p_vert_pre"; out += zhNum(s.runVertical.roundToInt())
        out += "p_m"; out += "p_dist_pre"; out += zhDist(s.runDistance)
        // The top speed is converted from m/s. For example, 12.5 m/s becomes 45 km/h.
        out += "p_speed_pre"; out += zhNum(kmh(s.maxSpeed)); out += listOf("p_km_end", "|")

        // "上次 N 米，最高 M 公里/小时[，是今天最快的]。"
        x.last?.let {
            out += "p_last_pre"; out += zhNum(it.vertical.roundToInt())
            out += listOf("p_m", "p_speed_pre"); out += zhNum(kmh(it.maxSpeed))
            // The 0.01 m/s tolerance absorbs floating-point differences between the segment
            // maximum and the day maximum. With only one run, the last run is trivially the
            // fastest, so the "fastest" tag is suppressed.
            out += if (it.maxSpeed >= s.maxSpeed - 0.01 && s.runCount > 1) listOf("p_km", "p_fastest")
                   else listOf("p_km_end")
            out += "|"
        }

        // The weather and hint sentences are added only when present. Each one brings its own
        // separator.
        x.weather?.let { out += zhWeather(it); out += "|" }
        x.hint?.let { out += zhHint(it); out += "|" }

        // The closing key is built from the number: closing 3 gives "end3".
        out += "end${x.closing}"     // 收尾语按序号
        return out
    }

    private fun zhTime(t: LocalTime): List<String> {
        val h = t.hour; val m = t.minute
        // Hours 0–10 map to t_am, 11–12 to t_noon, 13–17 to t_pm, and 18 or later to t_eve.
        val period = when {
            h < 11 -> "t_am"
            h < 13 -> "t_noon"
            h < 18 -> "t_pm"
            else -> "t_eve"
        }
        // This converts to a 12-hour clock. Hour 0 and hour 12 both give 12, and hour 13 gives 1.
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        // Full hours end with "zheng". Minutes 1–9 get a leading "ling", so 9:05 becomes t_am,
        // hr9, ling, n5, fen.
        return if (m == 0) listOf(period, "hr$h12", "zheng")
        else listOf(period, "hr$h12") + (if (m < 10) listOf("ling", "n$m") else listOf("n$m")) + "fen"
    }

    /** 开始滑行距今：null 或 <1 分钟 → 不说；"已滑雪 30 分钟，" */
    private fun zhElapsed(mins: Int?): List<String> {
        // A null or sub-minute value yields an empty list, so neither the sentence nor its
        // separator appears.
        val m = mins ?: return emptyList()
        if (m < 1) return emptyList()
        // For example, 135 minutes gives h=2 and mm=15. The hour key switches to its _end form
        // when no minutes follow. Minutes use the direct key n1..n59 rather than zhNum.
        val h = m / 60; val mm = m % 60
        val out = mutableListOf("el_pre")
        if (h > 0) { out += zhNum(h, true); out += if (mm > 0) "el_h" else "el_h_end" }
        if (mm > 0) { out += "n$mm"; out += "el_min" }
        out += "|"
        return out
    }

    /** 距离(米)：<1000 读米；≥1000 读公里，保留一位小数（1234→1.2 公里） */
    private fun zhDist(m: Double): List<String> {
        // Below 1 km the distance is read in rounded metres. A value such as 999.6 is therefore
        // read as 1000 metres, not 1 km.
        if (m < 1000.0) return zhNum(m.roundToInt()) + "p_m"
        // For example, 1234 m gives dm=12, so i=1 and d=2, read as "1 dian n2 p_km". A value of
        // 2040 m gives dm=20, so d=0 and the decimal is dropped.
        val dm = (m / 100).roundToInt()   // 以 0.1 公里为单位的整数
        val i = dm / 10; val d = dm % 10
        return zhNum(i) + (if (d == 0) emptyList() else listOf("dian", "n$d")) + "p_km"
    }

    private fun zhT(v: Double): List<String> {   // 带符号整数温度
        val n = v.roundToInt()
        // The value is rounded before the sign is checked. So -3.4 is read as minus 3, and -0.4 is
        // read as plain 0.
        return if (n < 0) listOf("minus") + zhNum(-n) else zhNum(n)
    }

    private fun zhWeather(w: WeatherBrief): List<String> {
        val out = mutableListOf("w_pre")
        // A code that wcKey does not map adds no condition word, but the rest of the weather
        // sentence is kept.
        wcKey(w.code)?.let { out += it }
        if (w.topMin != null && w.topMax != null) {
            // Separate top and base ranges are read only when twoPoints is set and both base
            // values exist. Otherwise the top values are read as a single air range. Without both
            // top values, no temperature is spoken.
            if (w.twoPoints && w.baseMin != null && w.baseMax != null) {
                out += "w_top"; out += zhT(w.topMin); out += "dao"; out += zhT(w.topMax)
                out += listOf("deg_c", "w_base"); out += zhT(w.baseMin); out += "dao"; out += zhT(w.baseMax)
                out += "deg_e"
            } else {
                out += "w_air"; out += zhT(w.topMin); out += "dao"; out += zhT(w.topMax); out += "deg_e"
            }
        }
        // Wind below 15 is not mentioned. A gust of 60 or more outranks the wind-30 warning, and a
        // null gust counts as 0. For example, wind 35 with gust 40 gives w_wind_warn.
        if (w.wind != null && w.wind >= 15) {
            val tag = when {
                (w.gust ?: 0) >= 60 -> "w_wind_strong"
                w.wind >= 30 -> "w_wind_warn"
                else -> null
            }
            out += "w_wind"; out += zhNum(w.wind)
            // When a tag is present it follows the plain p_km unit. Otherwise the unit ends with
            // p_km_end.
            out += if (tag != null) listOf("p_km", tag) else listOf("p_km_end")
        }
        // Snow under 1 cm is skipped. Amounts of 10 cm or more add the powder remark.
        if (w.snow != null && w.snow >= 1.0) {
            out += "w_snow"; out += zhNum(w.snow.roundToInt()); out += "w_cm"
            if (w.snow >= 10.0) out += "w_powder"
        }
        // A missing topMin defaults to 0, so the cold remark needs a known top minimum of -20 or
        // lower.
        if ((w.topMin ?: 0.0) <= -20.0) out += "w_cold"
        return out
    }

    /** 鼓励/预估段 → 词键 */
    private fun zhHint(h: Hint): List<String> = when (h) {
        is Hint.Congrats -> listOf("h_congrats", h.medal, "h_medal_end")
        // The hint order is: lead key, number, unit, "h_light", medal key, and "h_medal_end".
        Hint.NewResort -> listOf("h_new_resort")
        is Hint.DayVert -> listOf("h_dayvert") + zhNum(h.n) + listOf("p_m", "h_light", h.medal, "h_medal_end")
        is Hint.Vert -> listOf("h_vert") + zhNum(h.n) + listOf("p_m", "h_light", h.medal, "h_medal_end")
        is Hint.Dist -> listOf("h_dist") + zhNum(h.n, true) + listOf("p_km", "h_light", h.medal, "h_medal_end")
        is Hint.Speed -> listOf("h_speed") + zhNum(h.n) + listOf("kmh_c", "h_light", h.medal, "h_medal_end")
        is Hint.DaysLeft -> listOf("h_today_n") + zhNum(h.today) + listOf("day_e", "h_days") + zhNum(h.more, true) + listOf("day_c", "h_light", h.medal, "h_medal_end")
    }

    // endregion

    // region English

    fun en(x: Input): List<String> {
        val s = x.stats
        val out = mutableListOf("p_intro2", "|")
        out += enTime(x.now)

        out += enElapsed(x.elapsedMin)

        // The singular run key is chosen only for exactly one run. Zero runs also use the plural
        // key.
        out += enNum(s.runCount); out += if (s.runCount == 1) "p_run1" else "p_runs"
        if (s.liftCount > 0) { out += enNum(s.liftCount); out += if (s.liftCount == 1) "lift1" else "lifts" }
        out += enNum(s.runVertical.roundToInt()); out += "p_vert"
        out += enDist(s.runDistance)
        out += "p_top"; out += enNum(kmh(s.maxSpeed)); out += listOf("p_kph_end", "|")

        x.last?.let {
            out += "p_last"; out += enNum(it.vertical.roundToInt()); out += listOf("p_vert", "p_top")
            out += enNum(kmh(it.maxSpeed))
            // This uses the same fastest-run rule as the zh version: within 0.01 m/s of the day
            // maximum, and more than one run.
            out += if (it.maxSpeed >= s.maxSpeed - 0.01 && s.runCount > 1) listOf("p_kph_comma", "p_fastest")
                   else listOf("p_kph_end")
            out += "|"
        }

        x.weather?.let { out += enWeather(it); out += "|" }
        x.hint?.let { out += enHint(it); out += "|" }

        out += "end${x.closing}"
        return out
    }

    private fun enTime(t: LocalTime): List<String> {
        val h = t.hour; val m = t.minute
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        // Full hours use "oclock" without am/pm. Otherwise am/pm follows the 24-hour value, so
        // 0:07 becomes n12, oh, n7, am.
        return if (m == 0) listOf("t_its", "n$h12", "oclock")
        else listOf("t_its", "n$h12") + (if (m < 10) listOf("oh", "n$m") else listOf("n$m")) +
            (if (h < 12) "am" else "pm")
    }

    private fun enElapsed(mins: Int?): List<String> {
        val m = mins ?: return emptyList()
        if (m < 1) return emptyList()
        val h = m / 60; val mm = m % 60
        val out = mutableListOf("el_pre")
        if (h > 0) {
            out += enNum(h)
            // Singular or plural follows h, and the _end form is used when no minutes follow.
            // "el_and" joins hours and minutes only when both are present.
            out += if (h == 1) (if (mm > 0) "el_hour" else "el_hour_end")
                   else (if (mm > 0) "el_hours" else "el_hours_end")
        }
        if (h > 0 && mm > 0) out += "el_and"
        if (mm > 0) { out += enNum(mm); out += "el_mins" }
        out += "|"
        return out
    }

    /** 距离(米)：<1000 读 meters；≥1000 读 kilometers，保留一位小数（1234→1.2 km） */
    private fun enDist(m: Double): List<String> {
        // This uses the same thresholds and rounding as zhDist, with "point" as the decimal key.
        // For example, 1234 m is read as 1 point 2 km.
        if (m < 1000.0) return enNum(m.roundToInt()) + "p_m_skied"
        val dm = (m / 100).roundToInt()
        val i = dm / 10; val d = dm % 10
        return enNum(i) + (if (d == 0) emptyList() else listOf("point", "n$d")) + "p_km_skied"
    }

    private fun enT(v: Double): List<String> {
        val n = v.roundToInt()
        return if (n < 0) listOf("minus") + enNum(-n) else enNum(n)
    }

    private fun enWeather(w: WeatherBrief): List<String> {
        val out = mutableListOf("w_pre")
        wcKey(w.code)?.let { out += it }
        if (w.topMin != null && w.topMax != null) {
            if (w.twoPoints && w.baseMin != null && w.baseMax != null) {
                out += "w_top"; out += enT(w.topMin); out += "to"; out += enT(w.topMax)
                out += listOf("deg_c", "w_base"); out += enT(w.baseMin); out += "to"; out += enT(w.baseMax)
                out += "deg_e"
            } else {
                out += "w_air"; out += enT(w.topMin); out += "to"; out += enT(w.topMax); out += "deg_e"
            }
        }
        if (w.wind != null && w.wind >= 15) {
            // Unlike zh, the wind unit here always ends with p_kph_end, and any strong-wind or
            // warning key is appended after it.
            out += "w_wind"; out += enNum(w.wind); out += "p_kph_end"
            when {
                (w.gust ?: 0) >= 60 -> out += "w_wind_strong"
                w.wind >= 30 -> out += "w_wind_warn"
            }
        }
        if (w.snow != null && w.snow >= 1.0) {
            out += "w_snow"; out += enNum(w.snow.roundToInt()); out += "w_cm"
            if (w.snow >= 10.0) out += "w_powder"
        }
        if ((w.topMin ?: 0.0) <= -20.0) out += "w_cold"
        return out
    }

    /** 鼓励/预估段 → 英语词键 */
    private fun enHint(h: Hint): List<String> = when (h) {
        is Hint.Congrats -> listOf("h_congrats", h.medal, "h_medal_end")
        Hint.NewResort -> listOf("h_new_resort")
        is Hint.DayVert -> listOf("h_dayvert") + enNum(h.n) + listOf("h_dayvert2", "h_light", h.medal, "h_medal_end")
        is Hint.Vert -> listOf("h_dayvert") + enNum(h.n) + listOf("h_vert2", "h_light", h.medal, "h_medal_end")
        is Hint.Dist -> listOf("h_dayvert") + enNum(h.n) + listOf("h_dist2", "h_light", h.medal, "h_medal_end")
        is Hint.Speed -> listOf("h_speed") + enNum(h.n) + listOf("h_speed2", "h_light", h.medal, "h_medal_end")
        is Hint.DaysLeft -> listOf("h_today_n") + enNum(h.today) + listOf("of_season", "h_dayvert") +
                enNum(h.more) + listOf(if (h.more == 1) "h_days1" else "h_days2", "h_light", h.medal, "h_medal_end")
    }

    // endregion

    // region 天气代码

    fun wcKey(c: Int?): String? = when (c) {
        // Several codes share one key; for example, 61 and 80 both give "wc61". Any unlisted code,
        // or null, gives null.
        0 -> "wc0"; 1 -> "wc1"; 2 -> "wc2"; 3 -> "wc3"
        45, 48 -> "wc45"
        51, 53, 55, 56, 57 -> "wc51"
        61, 63, 65, 66, 67, 80, 81, 82 -> "wc61"
        71 -> "wc71"; 73 -> "wc73"; 75 -> "wc75"; 77 -> "wc77"; 85 -> "wc85"; 86 -> "wc86"
        95, 96, 99 -> "wc95"
        else -> null
    }

    // endregion

    // region 勋章 / 预估

    /**
     * 挑选本次播报的鼓励/预估：先找今日刚解锁、且未播过（不在 said 中）的祝贺；
     * 否则在接近下一档的预估中取完成度最高、且分组不同于上次（lastHint）的一条。
     * 返回 (去重键, Hint) 或 null。
     */
    fun pickHint(
        b: HonorBase,
        s: DayStats,
        todayResort: String?,
        said: Set<String>,
        lastHint: String?
    ): Pair<String, Hint>? {
        // Distance is converted to km, and speed is the rounded km/h figure. Speed thresholds
        // therefore compare whole numbers. day counts today as the next skiing day.
        val vert = s.runVertical
        val km = s.runDistance / 1000
        val speed = kmh(s.maxSpeed).toDouble()
        val day = b.pastDays + 1

        // ── 祝贺候选：已播过的（said）跳过 ──
        val decided = mutableListOf<Pair<String, Hint>>()
        // The first-day medal applies whenever there are no past days.
        if (b.pastDays == 0) decided += "c_first" to Hint.Congrats("m_first")
        if (todayResort != null && todayResort !in b.pastResorts)
            decided += "c_resort" to Hint.NewResort
        // One update can cross both day-vertical tiers. Both are added in ascending order, so the
        // lower tier is offered first.
        for (t in listOf(3000.0, 6000.0)) if (b.pastBestDayVert < t && vert >= t)
            decided += "c_dv${t.toInt()}" to Hint.Congrats("m_dayvert${t.toInt()}")
        for ((t, r) in listOf(8848.0 to "m_vert8848", 50000.0 to "m_vert50k", 200000.0 to "m_vert200k"))
            // Career tiers fire when past plus today crosses them. For example, pastVert 8000 plus
            // 900 today gives 8900, which is at least 8848.
            if (b.pastVert < t && b.pastVert + vert >= t)
                decided += "c_$r" to Hint.Congrats(r)
        for ((t, r) in listOf(100.0 to "m_dist100", 500.0 to "m_dist500", 2000.0 to "m_dist2000"))
            if (b.pastKm < t && b.pastKm + km >= t)
                decided += "c_$r" to Hint.Congrats(r)
        for (t in listOf(50.0, 70.0, 90.0)) if (b.pastVmaxKmh < t && speed >= t)
            decided += "c_sp${t.toInt()}" to Hint.Congrats("m_speed${t.toInt()}")
        // Day medals fire only on the exact day, not on any later day.
        for (t in listOf(10, 30, 100)) if (day == t)
            decided += "c_days$t" to Hint.Congrats("m_days$t")

        // The first unsaid congratulation in list order wins. Its key lets the caller add it to
        // said. When every candidate was already said, the code falls through to estimates.
        decided.firstOrNull { it.first !in said }?.let { return it }

        // ── 预估候选：尽量不与上次同组 ──
        class Cand(val ratio: Double, val group: String, val hint: Hint)
        val cands = mutableListOf<Cand>()

        // 今日落差：最近一档未解锁的
        listOf(3000.0, 6000.0).firstOrNull { b.pastBestDayVert < it && vert < it
        }?.let { t ->
            val need = t - vert
            // Only the lowest unreached tier that beats the past best is considered, and only
            // within 1500 m. For example, vert 2000 toward 3000 gives need 1000 and ratio 0.67.
            if (need <= 1500.0) cands += Cand(vert / t, "n_dv",
                Hint.DayVert(roundUp(need, 10), "m_dayvert${t.toInt()}"))
        }
        // 生涯累计落差/滑行距离：下一档
        val vertTiers = listOf(8848.0 to "m_vert8848", 50000.0 to "m_vert50k", 200000.0 to "m_vert200k")
        val distTiers = listOf(100.0 to "m_dist100", 500.0 to "m_dist500", 2000.0 to "m_dist2000")
        vertTiers.firstOrNull { b.pastVert + vert < it.first }?.let { (t, r) ->
            val need = t - b.pastVert - vert
            // The ratio equals (pastVert + vert) / t. The hint is offered only when within 2000 m
            // of the tier.
            if (need <= 2000.0) cands += Cand((t - need) / t, "n_v", Hint.Vert(roundUp(need, 10), r))
        }
        distTiers.firstOrNull { b.pastKm + km < it.first }?.let { (t, r) ->
            val need = t - b.pastKm - km
            // The need is rounded up to whole km, with a minimum of 1. For example, 92.3 km total
            // gives a need of 7.7, spoken as 8.
            if (need <= 15.0) cands += Cand((t - need) / t, "n_d", Hint.Dist(maxOf(1, ceil(need).toInt()), r))
        }
        // 速度：历史最速与今日最速取大，距下一档差几公里/小时
        val vmaxBest = maxOf(b.pastVmaxKmh, speed)
        // The tier is taken from the better of past and today's speed. For example, a best of 44
        // gives need 6 toward 50 and ratio 0.88.
        listOf(50.0, 70.0, 90.0).firstOrNull { vmaxBest < it }?.let { t ->
            val need = t - vmaxBest
            if (need <= 8.0) cands += Cand(1 - need / t, "n_s", Hint.Speed(ceil(need).toInt(), "m_speed${t.toInt()}"))
        }
        // 即将解锁：距下一累计天数节点
        listOf(10, 30, 100).firstOrNull { day < it }?.let { t ->
            val more = t - day
            // The hint is offered only within two days. For example, day 8 toward 10 gives more=2
            // and ratio 0.8.
            if (more <= 2) cands += Cand(day.toDouble() / t, "n_days", Hint.DaysLeft(day, more, "m_days$t"))
        }

        if (cands.size > 1) cands.sortByDescending { it.ratio }       // 完成度降序
        // The highest-ratio candidate from a group other than lastHint is preferred. If all
        // candidates share that group, the top one is used anyway, and with no candidates the
        // result is null. Here the returned key is the group name, unlike the c_ keys of
        // congratulations.
        val biggest = cands.firstOrNull { it.group != lastHint } ?: cands.firstOrNull() ?: return null
        return biggest.group to biggest.hint
    }

    /**
     * This rounds up to a multiple of step, with step as the minimum. For example, 1003 gives
     * 1010, and 0.4 gives 10.
     */
    private fun roundUp(v: Double, step: Int): Int = maxOf(step, kotlin.math.ceil(v / step).toInt() * step)

    // endregion
}
