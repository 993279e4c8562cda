/*
 * Keeps on-device diagnostics in a private SharedPreferences file named "diag": a JSON-encoded log
 * of at most 200 lines, per-day PTT counters and per-day battery start and end levels. Daily keys
 * embed today's ISO date from LocalDate, so each day gets fresh counters and samples. snapshot
 * reads all three back for today, along with static device strings exposed for callers.
 */
package com.rentetor.tracker.beta

import android.content.Context
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import com.rentetor.tracker.SkiApp

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight on-device diagnostics: a small log ring, daily PTT counters
 * and daily battery level samples.
 */
object Diag {
    private fun prefs(): SharedPreferences = SkiApp.instance.getSharedPreferences("diag", Context.MODE_PRIVATE)
    private fun today() = LocalDate.now().toString()

    // ---- error ring ----

    @Synchronized
    fun log(s: String) {
        // Each call reads the whole stored list, appends one timestamped line and drops the oldest
        // lines until 200 remain. @Synchronized stops two concurrent calls from both reading the
        // old list and losing a line.
        val lines = lines().toMutableList()
        lines.add("${SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())} $s")
        while (lines.size > 200) {
            lines.removeAt(0)
        }
        prefs().edit().putString("log", JSONArray(lines).toString()).apply()
    }

    /**
     * A missing key parses as "[]". Any parse failure returns an empty list instead of throwing.
     */
    fun lines(): List<String> = runCatching {
        val arr = JSONArray(prefs().getString("log", "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrElse { emptyList() }

    // ---- PTT counters (today) ----

    @Synchronized
    fun ptt(kind: String) {
        // This is a read-then-increment under @Synchronized. Any kind is counted, but pttCounts
        // only reads "sent", "recv" and "failed".
        val key = "ptt-${today()}-$kind"
        prefs().edit().putInt(key, prefs().getInt(key, 0) + 1).apply()
    }

    fun pttCounts(day: String): Map<String, Int> = mapOf(
        "sent" to prefs().getInt("ptt-$day-sent", 0),
        "recv" to prefs().getInt("ptt-$day-recv", 0),
        "failed" to prefs().getInt("ptt-$day-failed", 0),
    )

    // ---- battery (daily start/end samples) ----

    fun battery(start: Boolean) {
        val bm = SkiApp.instance.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100 mean the capacity could not be read, so nothing is stored.
        if (level !in 0..100) return
        val day = today()
        val e = prefs().edit()
        // The start level is written only by the first start call of the day. End is overwritten
        // on every call. For example, calls reading 80, 65 and 50 leave start 80 and end 50.
        if (start && !prefs().contains("bat-$day-start")) e.putInt("bat-$day-start", level)
        e.putInt("bat-$day-end", level).apply()
    }

    /**
     * -1 marks a day with no sample.
     */
    fun batteryOf(day: String): Pair<Int, Int> =
        prefs().getInt("bat-$day-start", -1) to prefs().getInt("bat-$day-end", -1)

    // ---- static device info ----

    val device: String
        get() = (Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL)
    val build: String
        get() = runCatching {
            val ctx = SkiApp.instance
            PackageInfoCompat.getLongVersionCode(
                ctx.packageManager.getPackageInfo(ctx.packageName, 0),
            ).toString()
        }.getOrElse { "?" }
    val os: String get() = "Android ${Build.VERSION.RELEASE}"

    /** Today's battery samples, PTT counters and the last 50 log lines. */
    fun snapshot(): JSONObject {
        val day = today()
        val (bs, be) = batteryOf(day)
        return JSONObject()
            .put("battery", JSONObject().put("start", bs).put("end", be))
            .put("ptt", JSONObject(pttCounts(day)))
            .put("errors", JSONArray(lines().takeLast(50)))
    }
}
