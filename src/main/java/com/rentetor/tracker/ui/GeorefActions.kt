package com.rentetor.tracker.ui

import android.content.Context
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.geo.ControlPoint
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmRepository
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.LocationHelper

/** "I'm standing here": the photo point still pending when the fix arrives gets it. [done] always runs. */
internal suspend fun locateAndAdd(
    ctx: Context, points: MutableList<ControlPoint>, pending: () -> Pair<Float, Float>?,
    setPending: () -> Unit, setMessage: (String?) -> Unit, done: () -> Unit,
) {
    try {
        if (!LocationHelper.hasPermission(ctx)) { setMessage(L("没有定位权限", "No location permission")); return }
        val loc = LocationHelper.current(ctx, timeoutMillis = 20_000)
        val (ix, iy) = pending() ?: return
        if (loc == null) { setMessage(L("无法获取当前位置", "Could not get the current location")); return }
        points.add(ControlPoint(ix.toDouble(), iy.toDouble(), loc.latitude, loc.longitude))
        setPending()
        setMessage(L("已使用当前 GPS 位置（精度约 ${loc.accuracy.toInt()} m）", "Used the current GPS location (accuracy about ${loc.accuracy.toInt()} m)"))
    } finally { done() }
}

/** Downloads the resort's OSM pistes and lifts for the editor; failures become a message. */
internal suspend fun downloadOsm(
    resort: Resort?, ctx: Context, db: AppDatabase, setOsm: (OsmData) -> Unit, setMessage: (String) -> Unit,
) {
    val r = db.resorts().get(resort?.id ?: return) ?: resort
    runCatching { OsmRepository.download(ctx, r) }
        .onSuccess { setOsm(it); setMessage(L("下载完成：${it.pistes.size} 条雪道，${it.lifts.size} 条缆车", "Downloaded: ${it.pistes.size} pistes, ${it.lifts.size} lifts")) }
        .onFailure { setMessage(L("下载失败：${it.message}（Overpass 服务繁忙时请稍后重试）", "Download failed: ${it.message} (if Overpass is busy, try again later)")) }
}
