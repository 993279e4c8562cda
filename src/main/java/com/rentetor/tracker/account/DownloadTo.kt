/*
 * Follows the same host-by-host loop as downloadSmall but with the mirror first, no blank
 * filtering, 15 s connect and 60 s read timeouts and a 64 KiB copy buffer.
 */
package com.rentetor.tracker.account

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun downloadTo(path: String, out: File): Boolean = withContext(Dispatchers.IO) {
    // Try the fixed host first, then the configured base URL.
    val bases = listOf("https://mirror.example", Api.baseUrl()).distinct()
    for (base in bases) {
        val u = if (path.startsWith("http")) path
            else base.trimEnd('/') + path
        try {
            val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 60000; instanceFollowRedirects = true
            }
            // The output file is opened only after the input stream is obtained, so a failed
            // connection leaves an existing file untouched.
            conn.inputStream.use { inp ->
                out.parentFile?.mkdirs()
                FileOutputStream(out).use { inp.copyTo(it, 64 * 1024) }
            }
            if (out.length() > 0) return@withContext true
        } catch (_: Throwable) {}
    }
    false
}
