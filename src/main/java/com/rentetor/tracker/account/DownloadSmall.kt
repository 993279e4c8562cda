/*
 * Tries the configured base URL, a site host and a mirror in turn, skipping blank or duplicate
 * bases, and returns true on the first attempt that leaves a non-empty file; any exception moves
 * on to the next host.
 */
package com.rentetor.tracker.account

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun downloadSmall(path: String, out: File): Boolean = withContext(Dispatchers.IO) {
    val bases = listOf(Api.baseUrl(), "https://site.example", "https://mirror.example")
        .filter { it.isNotBlank() }.distinct()
    for (base in bases) {
        val u = if (path.startsWith("http")) path
            else base.trimEnd('/') + path
        try {
            val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 15000; instanceFollowRedirects = true
            }
            out.parentFile?.mkdirs()
            conn.inputStream.use { inp -> out.outputStream().use { inp.copyTo(it, 32 * 1024) } }
            if (out.length() > 0) return@withContext true
        } catch (_: Throwable) {}
    }
    false
}
