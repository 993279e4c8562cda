package com.rentetor.tracker.data

import android.content.Context
import com.rentetor.tracker.SkiApp

/** 地图共用入口：拿一座雪场应该用的离线叠加层（没下 / 不适用就返回空的叠加层）。*/
object PackMaps {
    suspend fun forResort(ctx: Context, name: String?, lat: Double, lon: Double): PackOverlay {
        if (name.isNullOrBlank()) return PackOverlay(null, null)
        // A failed lookup is treated like an unknown resort and gives an empty overlay.
        val info = runCatching { ResortInfoStore.get(ctx, name, lat, lon) }.getOrNull()
        val slug = info?.slug ?: return PackOverlay(null, null)
        // 本地有包就自动跟进最新版，下载失败时静默跳过，继续用旧图。
        if (PackStore.usable(ctx, slug) && PackStore.needsUpdate(ctx, slug)) {
            runCatching { PackStore.download(ctx, slug) }
        }
        // Checked again because the download above may have changed the local pack, and the
        // manifest read next must match it.
        if (!PackStore.usable(ctx, slug)) return PackOverlay(null, null)
        val m = PackStore.localManifest(ctx, slug) ?: return PackOverlay(null, null)
        // 离线包是矩形，只能盖它覆盖的范围（留 0.01° 余量）：点在外面就不用它。
        if (!(lat >= m.south - 0.01 && lat <= m.north + 0.01 &&
            lon >= m.west - 0.01 && lon <= m.east + 0.01)) return PackOverlay(null, null)
        // The bbox is ordered west, south, east, north, the same order as the manifest fields.
        return PackOverlay(PackStore.pngFile(ctx, slug), doubleArrayOf(m.west, m.south, m.east, m.north), slug)
    }

    /** 按 resort.id 查库，再走 forResort。 */
    suspend fun forResortId(ctx: Context, resortId: Long?): PackOverlay {
        val resort = resortId?.let { runCatching { SkiApp.db.resorts().get(it) }.getOrNull() }
            ?: return PackOverlay(null, null)
        return forResort(ctx, resort.name, resort.lat, resort.lon)
    }
}
