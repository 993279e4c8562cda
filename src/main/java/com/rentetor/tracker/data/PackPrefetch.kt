/*
 * Fetches a resort's map pack only on Wi-Fi: maybe resolves coordinates to a pack slug through
 * PackMaps, then prefetch asks PackStore whether a download is needed and runs it. Every failure
 * is caught and treated as nothing to do. A shared set allows one run per slug at a time.
 */
package com.rentetor.tracker.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.Collections
import java.util.HashSet

object PackPrefetch {
    /**
     * Holds the slugs being prefetched; add returns false for a duplicate, so a concurrent call
     * for the same slug returns at once.
     */
    private val running: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // 当前网络为 Wi-Fi 且具备互联网能力；查询失败视为否
    fun hasWifi(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: Throwable) { false }

    suspend fun maybe(ctx: Context, name: String, lat: Double, lon: Double) {
        if (!hasWifi(ctx)) return
        val o = try { PackMaps.forResort(ctx, name, lat, lon) } catch (e: Throwable) { null } ?: return
        val slug = o.slug ?: return
        prefetch(ctx, slug)
    }

    suspend fun prefetch(ctx: Context, slug: String) {
        if (slug.isBlank()) return
        if (!running.add(slug)) return
        try {
            // 本地包不可用→远端存在则下载；本地可用→需要更新时才下载
            val needed = if (!PackStore.usable(ctx, slug)) {
                try { PackStore.existsRemote(slug) } catch (e: Throwable) { false }
            } else {
                try { PackStore.needsUpdate(ctx, slug) } catch (e: Throwable) { false }
            }
            if (!needed) return
            try { PackStore.download(ctx, slug) } catch (e: Throwable) {}
        } finally {
            // Removal happens in finally so that a failed or skipped run does not block later
            // attempts.
            running.remove(slug)
        }
    }
}
