/*
 * Works out which offline map pack a map screen should draw: a PNG file plus its
 * west/south/east/north box. The lookup can start from a resort name and position, a stored resort
 * id, a name alone, or the nearest stored resort. Each path turns its input into a slug and
 * refreshes a local pack that needs an update. Any failed or empty step gives an empty overlay.
 * The composables at the end run these suspend lookups in a LaunchedEffect and keep the result in
 * remembered state, so the empty overlay shows until the lookup finishes.
 */
package com.rentetor.tracker.data

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.geo.GeoMath

/** 地图共用入口：拿一座雪场应该用的离线叠加层（没下 / 不适用就返回空的叠加层）。*/
object PackMaps {
    suspend fun forResort(ctx: Context, name: String?, lat: Double, lon: Double): PackOverlay {
        if (name.isNullOrBlank()) return PackOverlay(null, null)
        val info = runCatching { ResortInfoStore.get(ctx, name, lat, lon) }.getOrNull()
        val slug = info?.slug ?: return PackOverlay(null, null)
        // 本地有包就自动跟进最新版，下载失败时静默跳过，继续用旧图。
        if (PackStore.usable(ctx, slug) && PackStore.needsUpdate(ctx, slug)) {
            // The download result is ignored. The second usable check below decides whether the
            // old or new files are served, and a pack not on the device is never fetched here.
            runCatching { PackStore.download(ctx, slug) }
        }
        if (!PackStore.usable(ctx, slug)) return PackOverlay(null, null)
        // The manifest gives the bounds. For example, with south at 40.00, a latitude of 39.995
        // still passes the 0.01° margin check below, while 39.98 gives an empty overlay.
        val m = PackStore.localManifest(ctx, slug) ?: return PackOverlay(null, null)
        // 离线包是矩形，只能盖它覆盖的范围（留 0.01° 余量）：点在外面就不用它。
        if (!(lat >= m.south - 0.01 && lat <= m.north + 0.01 &&
            lon >= m.west - 0.01 && lon <= m.east + 0.01)) return PackOverlay(null, null)
        return PackOverlay(PackStore.pngFile(ctx, slug), doubleArrayOf(m.west, m.south, m.east, m.north), slug)
    }

    /** 按 resort.id 查库，再走 forResort。 */
    suspend fun forResortId(ctx: Context, resortId: Long?): PackOverlay {
        val resort = resortId?.let { runCatching { SkiApp.db.resorts().get(it) }.getOrNull() }
            ?: return PackOverlay(null, null)
        return forResort(ctx, resort.name, resort.lat, resort.lon)
    }

    /** 按雪场名字解析 slug，必要时更新 pack，再加载对应叠加层。 */
    suspend fun forName(ctx: Context, name: String?): PackOverlay {
        if (name.isNullOrBlank()) return PackOverlay(null, null)
        // The slug comes from Api.resortInfo with no coordinates rather than from ResortInfoStore.
        // No bounds check follows, so the overlay is returned wherever the caller is.
        val info = runCatching { Api.resortInfo(name, null, null) }.getOrNull()
            ?: return PackOverlay(null, null)
        val slug = info.slug.takeIf { it.isNotBlank() }
            ?: return PackOverlay(null, null)
        if (!PackStore.usable(ctx, slug)) return PackOverlay(null, null)
        if (PackStore.needsUpdate(ctx, slug)) {
            runCatching { PackStore.download(ctx, slug) }
        }
        if (!PackStore.usable(ctx, slug)) return PackOverlay(null, null)
        val m = PackStore.localManifest(ctx, slug) ?: return PackOverlay(null, null)
        return PackOverlay(
            png = PackStore.pngFile(ctx, slug),
            bbox = doubleArrayOf(m.west, m.south, m.east, m.north),
            slug = slug,
        )
    }

    /** 根据当前坐标 30km 内最近的雪场挂载对应 pack 底图 */
    private const val NEAREST_RESORT_MAX_M = 30_000.0

    suspend fun forNearest(ctx: Context, lat: Double, lon: Double): PackOverlay {
        // The exact point (0.0, 0.0) is treated as having no position yet.
        if (lat == 0.0 && lon == 0.0) return PackOverlay(null, null, null)
        val resorts = runCatching { SkiApp.db.resorts().all() }.getOrNull()
            ?: return PackOverlay(null, null, null)
        val nearest = resorts
            .minByOrNull { GeoMath.distance(lat, lon, it.lat, it.lon) }
        if (nearest == null) return PackOverlay(null, null, null)
        val dist = GeoMath.distance(lat, lon, nearest.lat, nearest.lon)
        // The negated less-than also rejects a NaN distance. For example, 29,999 m passes, while
        // 30,000 m does not.
        if (!(dist < NEAREST_RESORT_MAX_M)) return PackOverlay(null, null, null)
        return forResort(ctx, nearest.name, nearest.lat, nearest.lon)
    }
}

/**
 * Compose 入口：给雪道地图提供 trailmap 叠加层。
 * - resortId == null → 用 name+lat+lon 查找
 * - resortId != null → 按 resortId 查找
 * 按 (resortId, name) 记忆，键变化时重新加载。
 */
@Composable
fun rememberPackOverlay(resortId: Long?, name: String? = null, lat: Double = 0.0, lon: Double = 0.0): PackOverlay {
    val ctx = LocalContext.current
    // The keys leave out lat and lon, so a change in coordinates alone does not reload. A key
    // change resets the state to the empty overlay.
    val state = remember(resortId, name) { mutableStateOf(PackOverlay(null, null)) }
    LaunchedEffect(resortId, name) {
        // A non-null resortId wins, and name, lat and lon are then ignored.
        state.value = if (resortId != null) {
            PackMaps.forResortId(ctx, resortId)
        } else {
            PackMaps.forResort(ctx, name, lat, lon)
        }
    }
    return state.value
}

/** 按雪场名字加载叠加层，名字变化时重新加载。 */
@Composable
fun rememberPackOverlayByName(name: String?): PackOverlay {
    val ctx = LocalContext.current
    val state = remember(name) { mutableStateOf(PackOverlay(null, null)) }
    LaunchedEffect(name) {
        state.value = PackMaps.forName(ctx, name)
    }
    return state.value
}

@Composable
fun rememberPackNearest(lat: Double, lon: Double): PackOverlay {
    val ctx = LocalContext.current
    // The state is keyed on exact coordinates, so every new position restarts the lookup and shows
    // the empty overlay until it finishes.
    val state = remember(lat, lon) { mutableStateOf(PackOverlay(null, null, null)) }
    LaunchedEffect(lat, lon) { state.value = PackMaps.forNearest(ctx, lat, lon) }
    return state.value
}
