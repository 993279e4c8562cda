/*
 * Downloads one URL into a temporary file for one source, then copies it to out if it is large
 * enough. Callers sharing won race to become the one whose byte progress is reported. Each call
 * reports its result on done.
 */
package com.rentetor.tracker.account

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * 多源并行下载中的单个源：先拿到响应流者成为赢家，字节数回调只跟赢家走。
 * 下载成功时落盘到 [out]，结果（是否成功）发送到 [done]。
 */
internal suspend fun downloadJob(
    out: File, b: String, url: String,
    won: AtomicBoolean,
    onTotal: (Long) -> Unit,
    onBytes: (Long) -> Unit,
    done: Channel<Boolean>,
) {
    // Adding b's hash keeps sources writing to different part files.
    val tmp = File(out.parentFile, out.name + "." + b.hashCode() + ".part")
    var read = 0L
    val ok = runCatching {
        val full = if (url.startsWith("http")) url else b.trimEnd('/') + url
        val conn = (URL(full).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 30000
            instanceFollowRedirects = true
        }
        // Every source with a positive length reports the total, not only the winner.
        conn.contentLengthLong.takeIf { it > 0 }?.let { n -> runCatching { onTotal(n) } }
        // Only the first compareAndSet succeeds.
        val iWon = won.compareAndSet(false, true)   // 读取数据之前先抢赢家
        conn.inputStream.use { input ->
            tmp.parentFile?.mkdirs()
            tmp.outputStream().use { o ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0 || !currentCoroutineContext().isActive) break
                    o.write(buf, 0, n)
                    read += n
                    if (iWon) onBytes(read)
                }
            }
        }
        // Over 10,000 bytes counts as success, and exactly 10,000 fails.
        tmp.length() > 10_000            // 合理性：出错页/空响应不算
    }.getOrDefault(false)
    // Any successful, still-active source copies to out, not only the winner.
    if (ok && currentCoroutineContext().isActive) runCatching {
        tmp.copyTo(out, overwrite = true)
        tmp.delete()
        onBytes(out.length())            // 以最终文件大小回报一次进度
    } else runCatching { tmp.delete() }
    // Sent on failure too, and a failed send is ignored.
    runCatching { done.send(ok) }
}
