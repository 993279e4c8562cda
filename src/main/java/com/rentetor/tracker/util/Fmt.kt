/*
 * Turns speeds, distances, durations, clock times, dates and coordinates into display strings.
 * Numeric formats use Locale.US, so decimals use a dot. The date format is chosen by Lang.en.
 */
package com.rentetor.tracker.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 单位换算 + 文本格式化 + 日期 */
object Fmt {
    private val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val hmFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val dateFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy年M月d日 E", Locale.CHINA)
    private val dateFmtEn: DateTimeFormatter =
        DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.ENGLISH)

    /** 米/秒 -> 公里/小时。 */
    fun kmh(ms: Double): String =
        String.format(Locale.US, "%.1f", ms * 3.6)

    /** 米，四舍五入到整数。 */
    fun m(m: Double): String =
        "${Math.round(m)} m"

    /** 距离：满 1000 米用公里，否则用米。 */
    fun km(m: Double): String = if (m >= 1000) {
        // For example, 1500.0 gives "1.50 km"; below 1000, toInt truncates, so 999.9 shows "999
        // m".
        String.format(Locale.US, "%.2f km", m / 1000)
    } else {
        "${m.toInt()} m"
    }

    fun duration(ms: Long): String {
        // Integer division drops partial seconds. For example, 3725000 ms gives s=3725, h=1, m=2
        // and sec=5, so the hours branch shows only hours and minutes.
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return when {
            h > 0 -> L("${h}小时${m}分", "${h}h ${m}m")
            m > 0 -> L("${m}分${sec}秒", "${m}m ${sec}s")
            else  -> L("${sec}秒", "${sec}s")
        }
    }

    fun time(t: Long): String =
        timeFmt.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()))

    /** 只到分钟的时刻（HH:mm）。 */
    fun hm(t: Long): String =
        hmFmt.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()))

    /** 日期行，按当前语言格式化。 */
    fun date(d: LocalDate): String =
        (if (Lang.en) dateFmtEn else dateFmt).format(d)

    /**
     * Six fixed decimals, for example 46.5 gives "46.500000".
     */
    fun coord(v: Double): String = String.format(Locale.US, "%.6f", v)
}
