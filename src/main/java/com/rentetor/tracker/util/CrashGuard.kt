/*
 * Installs a default uncaught-exception handler that writes the time, thread name and stack trace
 * to a single file in filesDir, replacing any earlier crash. It then passes the error to the
 * previous handler. lastCrash reads that file back.
 */
package com.rentetor.tracker.util

import android.content.Context

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** 捕获未处理的异常，把堆栈写入文件，再交给原来的处理器。 */
object CrashGuard {
    private const val FILE = "crash_last.txt"
    fun install(app: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                File(app.filesDir, FILE).writeText(
                    "time=${System.currentTimeMillis()}\nthread=${t.name}\n\n${sw}"
                )
            }
            prev?.uncaughtException(t, e)
        }
    }

    /** 返回上次记录的堆栈（最多 4000 字符），没有则为 null。 */
    fun lastCrash(ctx: Context): String? = runCatching {
        val f = File(ctx.filesDir, FILE)
        if (f.exists() && f.length() > 0) f.readText().take(4000) else null
    }.getOrNull()
}
