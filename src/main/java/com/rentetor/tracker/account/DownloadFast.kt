/*
 * Races one download of path from the configured base URL and a fixed mirror by launching
 * downloadJob for each host on the IO dispatcher. The jobs share the won flag and the results
 * channel. The caller takes the first reported success, then cancels every job and closes the
 * channel.
 */
package com.rentetor.tracker.account

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.downloadFast(
    out: File, path: String, onTotal: (Long) -> Unit, onBytes: (Long) -> Unit,
): Boolean {
    val bases = listOf(Api.baseUrl(), "https://mirror.example").distinct()
    // The buffer holds one result per host.
    val results = Channel<Boolean>(bases.size)
    val won = AtomicBoolean(false)
    val jobs = bases.map { base ->
        launch(Dispatchers.IO) {
            downloadJob(out, base, path, won, onTotal, onBytes, results)
        }
    }
    // Stop at the first job reporting success; a failed receive ends the wait.
    var success = false
    for (i in 0 until bases.size) {
        val result = runCatching { results.receive() }.getOrNull() ?: break
        if (result) {
            success = true
            break
        }
    }
    jobs.forEach { it.cancel() }
    results.close()
    // A reported success still fails unless the file is over 10,000 bytes, so an 8,000-byte result
    // returns false.
    return success && out.length() > 10_000
}
