package com.rentetor.tracker

import android.content.Context
import com.rentetor.tracker.beta.Diag
import com.rentetor.tracker.util.CrashGuard

/**
 * Reports the crash that CrashGuard saved on an earlier run: its first lines go into the Diag log,
 * which travels with beta uploads and feedback. Each saved crash is reported once.
 */
object CrashReporter {
    fun install(app: Context) {
        val crash = CrashGuard.lastCrash(app) ?: return
        val stamp = crash.substringBefore('\n')
        val sp = app.getSharedPreferences("diag", Context.MODE_PRIVATE)
        if (sp.getString("crashReported", null) == stamp) return
        sp.edit().putString("crashReported", stamp).apply()
        Diag.log("crash " + crash.lines().filter { it.isNotBlank() }.take(6).joinToString(" | "))
    }
}
